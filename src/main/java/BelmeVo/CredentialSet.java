package BelmeVo;

import java.util.HashMap;

/**
 * AWS credentials by name: AccessKey, SecretKey and SecurityToken.
 */
public class CredentialSet extends HashMap<String, String> {
}
