package sdk.state;

/**
 * Enum describing the status of a feature.
 */
public enum FeatureState {
    /**
     * Feature is enabled.
     */
    ENABLED,

    /**
     * Feature is disabled.
     */
    DISABLED,

    /**
     * Feature is not applicable.
     */
    NOT_APPLICABLE

}
