package sdk.state;

/**
 * Enum indicating the status of compliance with a feature.
 */
public enum ComplianceState {
    /**
     * Feature is compliant.
     */
    COMPLIANT,
    
    /**
     * User has violated the feature.
     */
    NOT_COMPLIANT,
        
    /**
     * Feature is not applicable to this device.
     */
    NOT_APPLICABLE;
}
