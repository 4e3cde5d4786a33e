package BelmeVo;

import java.io.ByteArrayOutputStream;

/**
 * Binary OpenPGP packets: a signature, or an (signed and) encrypted message.
 */
public class PacketStream extends ByteArrayOutputStream {
}
