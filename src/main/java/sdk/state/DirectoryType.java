package sdk.state;

/**
 * Enum describing the directory type.
 */
public enum DirectoryType {
    /**
     * Type is GLD.
     */
    GLD,

    /**
     * Type is AD.
     */
    AD,

    /**
     * Type is LDAP.
     */
    LDAP
}
