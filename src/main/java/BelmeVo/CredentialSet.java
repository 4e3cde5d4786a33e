package BelmeVo;

import java.util.HashMap;

/**
 * AWS credentials by name: AccessKey, SecretKey and SecurityToken.
 */
public class CredentialSet {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public String get(String name) {
        return values.get(name);
    }

    public void put(String name, String value) {
        values.put(name, value);
    }
}
