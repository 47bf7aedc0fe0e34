package security;

/**
 * Stand-in for the app's registration secret shared with the MDM host app. The real secret comes
 * with the app's MDM registration and is not part of this tree: none is held here, so the SDK
 * cannot authenticate with a host.
 */
public final class ContextProvider {

    public static byte[] getSecretKey() {
        return new byte[0];
    }
}
