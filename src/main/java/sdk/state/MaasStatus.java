package sdk.state;

/**
 * Enum indicating the status of the MaaS360 App. 
 */
public enum MaasStatus {

    /**
     * MaaS360 App is not installed.
     */
    MAAS_NOT_INSTALLED,
    
    /**
     * Client isn't initialized.
     */
    MAAS_NOT_INITIALIZED,

    /**
     * Device is not managed by MaaS360.
     */
    MAAS_NOT_ENROLLED,

    /**
     * Not able to connect to MaaS360 App.
     */
    UNABLE_TO_CONNECT_MAAS,
    
    /**
     * MaaS360 SDK version is invalid.
     */
    INVALID_SDK_VERSION,

    /**
     * MaaS360 App login failed.
     */
    AUTHENTICATION_FAILED,

    /**
     * MaaS360 App login successful.
     */
    AUTHENTICATION_SUCCESSFUL,

    /**
     * MaaS360 App login successful but Interapp-Key exchange needed.
     */
    AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED,

    /**
     * MaaS360 Container blocked.
     */
    MAAS_CONTAINER_BLOCKED,

    /**
     * Connection not permitted.
     */
    CONNECTION_NOT_PERMITTED,

    /**
     * Unknown error.
     */
    UNKNOWN_ERROR,

    /**
     * SDK is not activated.
     */
    SDK_NOT_ACTIVATED,

    /**
     * Signed out device.
     */
    SHARED_USER_NOT_SIGNED_IN,

    /**
     * Unsupported MaaS360 App version.
     */
    UNSUPPORTED_MAAS_VERSION,

    /**
     * SDK integration is not enabled.
     */
    WORKPLACE_SDK_INTEGRATION_NOT_ENABLED,

    /**
     * Policy is not available.
     */
    POLICY_NOT_AVAILABLE,

    /**
     * Force authentication is set in the Policy.
     */
    FORCE_AUTHENTICATION,

    /**
     * Maas 360 is not in operational state.
     */
    MAAS_NOT_OPERATIONAL,

    /**
     * Device time not compliant.
     */
    DEVICE_TIME_NOT_COMPLIANT,
    
    /**
     * Device location not compliant.
     */
    DEVICE_LOCATION_NOT_COMPLIANT,

    /**
     * App signature invalid.
     */
    APP_SIGNATURE_INVALID,

    /**
     * App signature validation pending.
     */
    APP_SIGNATURE_VALIDATION_PENDING,

    /**
     * Permission needed.
     */
    NEED_PERMISSION,

    /**
     * SDK activation is blocked.
     */
    SDK_ACTIVATION_BLOCKED;

}
