package com.appcore.android.common.mdm.cached;

import e.a.b.listener.StatusProvider;

/**
 * The StatusProvider the app hands to the MDM SDK. The SDK enforces the policy's DLP restrictions,
 * the SSO lock and the rooted-device check; it does not wipe app data by itself (isEnabled false):
 * the provider decides about wiping, so a device without the MDM app keeps its data.
 */
public final class StatusProviderFactory {

    public static final StatusProvider STATUS_PROVIDER = new StatusProvider() {

        public boolean isAvailable() {
            return true;
        }

        public boolean isEnabled() {
            return false;
        }

        public boolean isRootedCheckEnabled() {
            return true;
        }

        public boolean isSsoEnabled() {
            return true;
        }

        public boolean isEnforced() {
            return true;
        }

        public boolean isCopyPasteEnforced() {
            return true;
        }

        public boolean isRestrictCopyPasteEnforced() {
            return true;
        }

        public boolean isRestrictExportEnforced() {
            return true;
        }

        public boolean isRestrictShareEnforced() {
            return true;
        }

        public boolean isRestrictImportEnforced() {
            return true;
        }

        public boolean isRootedDeviceEnforced() {
            return true;
        }

        public boolean isScreenshotEnforced() {
            return true;
        }

        public boolean isPrintEnforced() {
            return true;
        }

        public boolean isEmailRestricted() {
            return true;
        }

        public boolean isShareRestricted() {
            return true;
        }
    };

    public static StatusProvider getStatusProvider() {
        return STATUS_PROVIDER;
    }
}
