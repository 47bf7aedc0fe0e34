package sdk.state;

/**
 * Enum describes possible reasons that could lead to user
 * identity needed state.
 */
public enum RemovalReason {
    /**
     * MDM control is removed by admin.
     */
    REMOVED_MDM_CONTROL,
    
    /**
     * Container policy has been violated
     */
    CONTAINER_BLOCKED,
    
    /**
     * Shared Mode device is signed out.
     */
    SHARED_DEVICE_SIGNED_OUT,
    
    /**
     * Maas 360 Mode uninstalled.
     */
    MAAS_UNINSTALLED;
}
