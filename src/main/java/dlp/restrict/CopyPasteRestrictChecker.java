/*
 * Answers the copy-paste checker interface from the current DlpSettings through a lazily created
 * shared instance, and reports no restriction while no settings instance exists.
 */
package dlp.restrict;

import com.zalrenex.maas360.copyblocker.ICopypasteRestrictChecker;

public final class CopyPasteRestrictChecker implements ICopypasteRestrictChecker {

	public static CopyPasteRestrictChecker copyPasteRestrictionChecker;

	public static CopyPasteRestrictChecker getInstance() {
		if (copyPasteRestrictionChecker == null) {
			copyPasteRestrictionChecker = new CopyPasteRestrictChecker();
		}
		return copyPasteRestrictionChecker;
	}

	@Override
	public boolean isDataProtectionRestrictCopyPaste() {
		// With no settings yet, copy-paste counts as allowed.
		if (DlpSettings.getDefaultInstance() == null) {
			return false;
		} else
			return DlpSettings.getDefaultInstance().isRestrictCopyPaste();
	}
}
