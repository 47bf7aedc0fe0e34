package dlp.restrict;

/**
 * Handler the app may pass to initSDK for blocking notifications; kept by DlpSettings.
 */
public interface BlockingNotification {
}
