/*
 * Holds the DLP policy values in one process-wide, mutable settings object. Each constructor call
 * publishes the new object as the default instance, which the other classes here read through
 * getDefaultInstance; before any construction that getter returns null, and those callers treat
 * the policy as off. Fields are plain values changed through setters, with no validation or change
 * notification, so readers see whatever was last set. The whitelist starts out holding only the
 * app's own package name.
 */
package dlp.restrict;

import android.app.Application;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DlpSettings {
	/**
	 * Volatile so that a constructor call on one thread becomes visible to readers on other
	 * threads; building a second instance simply replaces it.
	 */
	public static volatile DlpSettings mDefaultInstance;
	public final Application mApplication;
	public final PolicyAutoEnforceInfo mPolicyAutoEnforceInfo;
	public BlockingNotification mBlockingNotification;
	/**
	 * All policy flags start false, so until their setters run every restriction and secure-app
	 * flag reads as off.
	 */
	public boolean mRestrictCopyPaste;
	public boolean mRestrictExport;
	public boolean mRestrictRootedDevice;
	public boolean mRestrictScreenshot;
	public boolean isSecureBrowserEnabled;
	public boolean isSecureEmailEnabled;
	public boolean isSecureEditorEnabled;
	public boolean isSecureViewerEnabled;
	/**
	 * Raw Set of package names; setWhitelistedApps replaces the whole set rather than adding to
	 * it.
	 */
	public Set mWhitelistedApps;

	public final String mMaaS360AppPackageName;
	public boolean isAllowImportFromApps;
	public boolean restrictShare;
	public boolean isRestrictImportFromGallery;
	public boolean isRestrictImportFromSDCard;
	public boolean restrictImport;
	public boolean restrictPrint;
	/**
	 * Both of these collections stay null until their setters run, and their getters return null
	 * before that.
	 */
	public Set fileImportAllowedApps;
	public List workplaceApps;
	public boolean shouldSuppressNotificationsOnContainerLock;
	public boolean isContainerLocked;
	public boolean isRestrictImportFromCamera;

	public DlpSettings(Application mApplication,
			PolicyAutoEnforceInfo mPolicyAutoEnforceInfo,
			BlockingNotification mBlockingNotification,
			String mMaaS360AppPackageName) {
		// Assigned first, so this object is already the default while its remaining fields are
		// still being set.
		mDefaultInstance = this;
		this.mPolicyAutoEnforceInfo = mPolicyAutoEnforceInfo;
		this.mApplication = mApplication;
		this.mBlockingNotification = mBlockingNotification;
		this.mMaaS360AppPackageName = mMaaS360AppPackageName;

		// Must come after the mApplication assignment, because initWhitelistedApps reads the
		// application's package name.
		initWhitelistedApps();
	}

	/**
	 * Returns the unique SDK instance of this class.
	 *
	 * @return SDK instance of {@code DlpSettings}.
	 */
	public static DlpSettings getDefaultInstance() {
		return mDefaultInstance;
	}

	/**
	 * Returns the enforcement info given to the constructor; the field is final, so it cannot be
	 * swapped later.
	 */
	public PolicyAutoEnforceInfo getPolicyAutoEnforceInfo() {
		return mPolicyAutoEnforceInfo;
	}

	public void setWhitelistedApps(Set mWhitelistedApps) {
		this.mWhitelistedApps = mWhitelistedApps;
	}

	public void setSecureEditorEnabled(boolean isSecureEditorEnabled) {
		this.isSecureEditorEnabled = isSecureEditorEnabled;

	}

	public Set getWhitelistedApps() {
		return mWhitelistedApps;
	}

	public void setSecureViewerEnabled(boolean isSecureViewerEnabled) {
		this.isSecureViewerEnabled = isSecureViewerEnabled;
	}

	public boolean isAllowImportFromApps() {
		return isAllowImportFromApps;
	}

	public boolean isRestrictCopyPaste() {
		return mRestrictCopyPaste;
	}

	public boolean isRestrictExport() {
		return mRestrictExport;
	}

	public boolean isRestrictImport() {
		return restrictImport;
	}

	public void setRestrictImportFromCamera(boolean isRestrictImportFromCamera) {
		this.isRestrictImportFromCamera = isRestrictImportFromCamera;
	}

	public boolean isRestrictRootedDevice() {
		return mRestrictRootedDevice;
	}

	public boolean isRestrictScreenshot() {
		return mRestrictScreenshot;
	}

	public void setRestrictPrint(boolean restrictPrint) {
		this.restrictPrint = restrictPrint;
	}

	public void setRestrictRootedDevice(boolean restrictRootedDevice) {
		this.mRestrictRootedDevice = restrictRootedDevice;
	}

	public void setRestrictScreenshot(boolean restrictScreenshot) {
		this.mRestrictScreenshot = restrictScreenshot;
	}

	public boolean isSecureEmailEnabled() {
		return isSecureEmailEnabled;
	}

	public void setSuppressNotificationsOnContainerLock(
			boolean suppressNotificationsOnContainerLock) {
		this.shouldSuppressNotificationsOnContainerLock = suppressNotificationsOnContainerLock;
	}

	/**
	 * Builds a fresh set holding only the application's package name and replaces the current
	 * whitelist, so calling it again discards any set given earlier to setWhitelistedApps.
	 */
	public final void initWhitelistedApps() {
		Set whiteListedApps = new HashSet();
		whiteListedApps.add(mApplication.getPackageName());
		setWhitelistedApps(whiteListedApps);
	}

	/**
	 * @param mBlockingNotification the mBlockingNotification to set
	 */
	public void setBlockingNotification(BlockingNotification mBlockingNotification) {
		this.mBlockingNotification = mBlockingNotification;
	}

	public void setSecureBrowserEnabled(boolean isSecureBrowserEnabled) {
		this.isSecureBrowserEnabled = isSecureBrowserEnabled;
	}

	public String getMaaS360AppPackageName() {
		return mMaaS360AppPackageName;
	}
	public void setSecureEmailEnabled(boolean isSecureEmailEnabled) {
		this.isSecureEmailEnabled = isSecureEmailEnabled;
	}
	public List getWorkplaceApps() {
		return workplaceApps;
	}
	public void setAllowImportFromApps(boolean isAllowImportFromApps) {
		this.isAllowImportFromApps = isAllowImportFromApps;
	}
	public void setRestrictCopyPaste(boolean restrictCopyPaste) {
		this.mRestrictCopyPaste = restrictCopyPaste;
	}
	public void setRestrictExport(boolean restrictExport) {
		this.mRestrictExport = restrictExport;
	}
	public void setRestrictImport(boolean restrictImport) {
		this.restrictImport = restrictImport;
	}
	public boolean isRestrictImportFromGallery() {
		return isRestrictImportFromGallery;
	}
	public void setRestrictImportFromGallery(boolean isRestrictImportFromGallery) {
		this.isRestrictImportFromGallery = isRestrictImportFromGallery;
	}
	public void setRestrictImportFromSDCard(boolean isRestrictImportFromSDCard) {
		this.isRestrictImportFromSDCard = isRestrictImportFromSDCard;
	}
	public boolean isRestrictShare() {
		return restrictShare;
	}
	public boolean isSecureBrowserEnabled() {
		return isSecureBrowserEnabled;
	}
	public boolean isSecureEditorEnabled() {
		return isSecureEditorEnabled;
	}
	public void setRestrictShare(boolean restrictShare) {
		this.restrictShare = restrictShare;
	}
	public boolean isSecureViewerEnabled() {
		return isSecureViewerEnabled;
	}
	public void setContainerLocked(boolean containerLocked) {
		this.isContainerLocked = containerLocked;
	}
	public Set getFileImportAllowedApps() {
		return fileImportAllowedApps;
	}
	public void setFileImportAllowedApps(Set fileImportAllowedApps) {
		this.fileImportAllowedApps = fileImportAllowedApps;
	}
	public void setWorkplaceApps(List workplaceApps) {
		this.workplaceApps = workplaceApps;
	}
}
