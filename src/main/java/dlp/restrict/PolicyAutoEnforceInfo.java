package dlp.restrict;

/**
 * Tells which policy restrictions the SDK enforces by itself for the app.
 */
public interface PolicyAutoEnforceInfo {

    boolean isEnforced();

    boolean isCopyPasteEnforced();

    boolean isRestrictCopyPasteEnforced();

    boolean isRestrictExportEnforced();

    boolean isRestrictShareEnforced();

    boolean isRestrictImportEnforced();

    boolean isRootedDeviceEnforced();

    boolean isScreenshotEnforced();

    boolean isPrintEnforced();

    boolean isEmailRestricted();

    boolean isShareRestricted();
}
