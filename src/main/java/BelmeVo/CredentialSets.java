package BelmeVo;

/**
 * Makes the credential sets that AwsCredentials fills.
 */
public class CredentialSets {
    public static CredentialSet create() {
        // Returns a new, empty set on each call; callers fill it.
        return new CredentialSet();
    }
}
