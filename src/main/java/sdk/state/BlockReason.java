package sdk.state;

/**
 * Enum indicating the reason for {@link MaasStatus#MAAS_CONTAINER_BLOCKED}
 */
public enum BlockReason {
    
    /**
     * Blocked due to admin action.
     */
    ADMIN_ACTION,
    
    /**
     * Blocked due to MDM policy violation.
     */
    MDM_OOC,
    
    /**
     * Blocked due to Container policy violation.
     */
    PERSONA_OOC,
    
    /**
     * Blocked due to Timebomb event.
     */
    TIMEBOMB,
    
    /**
     * Blocked due to wrong pin entry.
     */
    WRONG_PIN,
    
    /**
        * Blocked due to MaaS360 App not installed.
        */
    MAAS_NOT_INSTALLED,
    
    /**
     * Blocked due to MaaS360 App deactivation.
     */
    DEACTIVATED_MAAS,
    
    /**
     * Blocked due to failed authentication.
     */
    AUTH_FAILED,
    
    /**
     * Blocked due to signing out from Shared Device.
     */
    SHARED_DEVICE_SIGNED_OUT,
    
    /**
     * Blocked due to unsupported MaaS360 version
     */
    UNSUPPORTED_MAAS_VERSION,
    
    /**
     * Blocked due to invalid SDK version
     */
    INVALID_SDK_VERSION,

    /**
     * Blocked due to rooted state
     */
    MDM_OOC_ROOTED,
}
