/*
 * Supplies the block state and package lookups that MDM providers share, and makes most other
 * provider operations throw UnsupportedOperationException until a subclass overrides them.
 * blockPackage and blockAccess2 record a block and then pass this provider to the BlockHandler
 * singleton. clearBlock resets the same state and asks BlockHandler to lift the block. The stored
 * provider package feeds the PackageManager lookups for the label and icon.
 * isPackageAllowedForExport is final and combines getWhiteListedApps with isMdmIsExportAllowed, so
 * subclasses shape export decisions only through those two methods.
 */
package app.mdm2;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.pelrara.android.common.R;
import com.pelrara.android.common.mdm.BlockHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.apache.http.HttpEntity;

/**
 * Base MDM provider.  Holds the provider package and the block state;
 * the other operations are unsupported unless a subclass overrides them.
 *
 */
public class BaseMdmProvider implements MdmProvider {
	
	/**
	 * Package of the provider app. It is read by getPackageLabel and getPackageIcon and written
	 * only by setPackage; blockAccess2 has a parameter of the same name that shadows it.
	 */
	public String packageName = null;
	
	/**
	 * Holds the package name passed to blockAccess2, not display text. Any non-null value makes
	 * isBlocked true, and clearBlock sets it back to null.
	 */
	public String blockMessage;
	/**
	 * Set by blockAccess2 and cleared by clearBlock. It is kept apart from blockMessage so that a
	 * block with a null package still counts: blockPackage(null) leaves blockMessage null, but
	 * isBlocked returns true.
	 */
	public boolean blocked = false;
	
	/**
	 * A copy of the bundle given to the latest blockAccess2 call, or null when that call got none.
	 * addExtras merges it into outgoing bundles.
	 */
	public Bundle extras = null;
	
	public void showOpenFailure(Context context, String url) {
		// A null context skips the toast without error. The url fills the format argument of the
		// failure string, and the toast uses the long duration.
		if(context != null)
			Toast.makeText(context, context.getString(R.string.openurl_failed_in_securebrowser, url), Toast.LENGTH_LONG).show();
	}

	public String getPackage() {
		return packageName;
	}

	public void setPackage( String v ) {
		this.packageName = v;
	}
	
	public String getPackageLabel(Context context) {
		// Looks the provider package up through PackageManager and returns its user-visible label.
		// A package that is not installed throws NameNotFoundException, which is caught, so the
		// default label string is returned instead.
		try {
			PackageManager mgr = context.getPackageManager();
			PackageInfo info = mgr.getPackageInfo(packageName, 0);
			if(info != null)
				return info.applicationInfo.loadLabel(mgr).toString();
		}
		catch (PackageManager.NameNotFoundException ex) {
		}
		// Reached when the lookup throws or returns no info, so callers always get a label.
		return context.getString(R.string.mdm_default_label);
	}

	public Drawable getPackageIcon(Context context) {
		PackageManager mgr;
		PackageInfo info;
		// Uses the same lookup as getPackageLabel, but a missing package yields null rather than a
		// fallback, so callers must handle a null icon.
		try {
			mgr = context.getPackageManager();
			info = mgr.getPackageInfo(packageName, 0);
			if(info != null)
				return info.applicationInfo.loadIcon(mgr);
		}
		catch (PackageManager.NameNotFoundException ex) {
		}
		return null;
	}
	

	/**
	 * @see com.pelrara.android.common.mdm.BlockProvider#isBlocked()
	 */
	@Override
	public boolean isBlocked() {
		// True after any blockAccess2 call, or whenever a message is set. Both fields must be
		// reset, as clearBlock does, before this reports unblocked.
		return blocked || blockMessage != null;
	}

	public boolean blockPackage(String pkg) {
		// Blocks with no extras, which also drops any extras kept from an earlier block.
		return blockAccess2(pkg, null);
	}
	
	public boolean blockAccess2( String packageName, Bundle extras ) {
		// Here packageName and extras are the parameters, which shadow the fields of the same
		// names. The field packageName is left untouched, and the package becomes the block
		// message.
		this.blockMessage = packageName;
		this.blocked = true;
		// The bundle is copied, so later changes the caller makes to its own bundle do not change
		// what addExtras adds.
		if( extras != null )
			this.extras = new Bundle(extras);
		else
			this.extras = null;
		// The state is set before BlockHandler is told, so any call it makes back into isBlocked,
		// getBlockMessage or addExtras already sees the new block. The result is whatever
		// BlockHandler.blockAccess returns.
		return BlockHandler.getInstance().blockAccess(this, packageName);
	}
	
	/**
	 * @see com.pelrara.android.common.mdm.BlockProvider#addExtras(android.os.Bundle)
	 */
	@Override
	public void addExtras(Bundle bundle) {
		// Adds keys only when the current block stored extras. In that case the target bundle must
		// be non-null, and putAll overwrites any keys it already holds.
		if( extras != null )
			bundle.putAll( extras );
	}
	
	public void clearBlock() {
		// Both fields are reset before BlockHandler.unblockAccess runs, so isBlocked already reads
		// false during that call.
		blockMessage = null;
		blocked = false;
		BlockHandler.getInstance().unblockAccess(this);
	}
	
	public boolean isMdmIsSaveAsAllowed() {
		// This method and the throwing ones below make a subclass that lacks an override fail with
		// UnsupportedOperationException at the first call, rather than return a default policy.
		throw new UnsupportedOperationException();
	}

	public boolean canSecureEditorEditFileType(String extension) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This and the four checks that follow are not declared in MdmProvider. Neither
	 * DefaultMdmProvider nor the preferences-based subclass overrides them, so calling them on
	 * either one throws.
	 */
	public boolean isDocumentEditAllowed() {
		throw new UnsupportedOperationException();
	}

	public boolean isBrowserAllowed() {
		throw new UnsupportedOperationException();
	}

	public boolean isShareAllowed() {
		throw new UnsupportedOperationException();
	}

	public boolean isTimeBombExpired() {
		throw new UnsupportedOperationException();
	}

	public boolean isPasscodeRequired() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Final, so subclasses change the outcome only through getWhiteListedApps and isMdmIsExportAllowed.
	 * The set is fetched before isMdmIsExportAllowed is checked, so both must work. Here both throw unless
	 * overridden.
	 */
	public final boolean isPackageAllowedForExport( String packageName ) {
		Set<String> paths = getWhiteListedApps();
		// Example: with export turned off and a white list of {"com.a"}, "com.a" returns true and
		// "com.b" returns false. A null set leaves the decision to the export flag alone.
		return isMdmIsExportAllowed() || (paths != null && paths.contains(packageName));
	}
	
	/**
	 * @see app.mdm2.MdmProvider#mdmCopyFile(java.io.File, java.io.File, boolean)
	 */
	public boolean mdmCopyFile(File src, File dest, boolean bDelete)
			throws IOException {

		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#getMdmFile(java.lang.String)
	 */
	public File getMdmFile(String sFile) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.pelrara.android.common.mdm.BlockProvider#getBlockMessage()
	 */
	@Override
	public String getBlockMessage() {
		// Returns the package from the latest block, not a text. It is null before any block and
		// after clearBlock.
		return blockMessage;
	}
	
	/**
	 * @see app.mdm2.MdmProvider#getWhiteListedApps()
	 */
	public Set getWhiteListedApps() {
		// A raw Set. isPackageAllowedForExport treats its elements as package-name strings and
		// accepts null to mean there is no list.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @see app.mdm2.MdmProvider#isSingleHttpInstancePerRequest()
	 */
	public boolean isSingleHttpInstancePerRequest() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#getMDMAgentLaunchIntent(android.content.Context)
	 */
	public Intent getMDMAgentLaunchIntent(Context ctx) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#isMdmControllingAccess()
	 */
	public boolean isMdmControllingAccess() {

		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#isMdmSecureBrowserRequired()
	 */
	public boolean isMdmSecureBrowserRequired() {

		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#isMdmManagingAllSettings()
	 */
	public boolean isMdmManagingAllSettings() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#isMdmIsCopyPasteAllowed()
	 */
	public boolean isMdmIsCopyPasteAllowed() {

		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#isMdmIsLocationServicesAllowed()
	 */
	public boolean isMdmIsLocationServicesAllowed() {

		throw new UnsupportedOperationException();
	}

	/**
	 * @see app.mdm2.MdmProvider#getMdmHttpHeaderPackageId()
	 */
	public String getMdmHttpHeaderPackageId() {

		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsSecureViewerEnabled()
	 */
	public boolean isMdmIsSecureViewerEnabled() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsPrintAllowed()
	 */
	public boolean isMdmIsPrintAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmManagingSecurity()
	 */
	public boolean isMdmManagingSecurity() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmEncryptionAvailable()
	 */
	public boolean isMdmEncryptionAvailable() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmEnvDataDirectory()
	 */
	public File getMdmEnvDataDirectory() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsImportAllowed()
	 */
	public boolean isMdmIsImportAllowed() {
		throw new UnsupportedOperationException();
	}



	/**
	 * @see app.mdm2.MdmProvider#isPlayMoviesAllowed()
	 */
	public boolean isPlayMoviesAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmDeviceId()
	 */
	public String getMdmDeviceId() {

		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmContaining()
	 */
	public boolean isMdmContaining() {
		
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsImportFromSDCardAllowed()
	 */
	public boolean isMdmIsImportFromSDCardAllowed() {
		
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsSecureDocumentStoreEnabled()
	 */
	public boolean isMdmIsSecureDocumentStoreEnabled() {
		
		throw new UnsupportedOperationException();
	}




	public boolean isAppAllowedForExport(String sApp) {
		// This is separate from isPackageAllowedForExport, which never calls it.
		// DefaultMdmProvider overrides it to ask the MDM singleton.
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsScreenShotAllowed()
	 */
	public boolean isMdmIsScreenShotAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getConfigurationDefaultValues()
	 */
	public Bundle getConfigurationDefaultValues() {
		
		// Unlike its neighbours, this returns a value: a new empty Bundle on each call. Callers
		// may therefore fill it, and subclasses without defaults need not override it.
		return new Bundle();
	}


	/**
	 * @see app.mdm2.MdmProvider#isCopyMdmFileFromSecureContainerAllowed()
	 */
	public boolean isCopyMdmFileFromSecureContainerAllowed() {

		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmCopyFromOutsideSecureContainerAllowed()
	 */
	public boolean isMdmCopyFromOutsideSecureContainerAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsSecureFileChooserEnabled()
	 */
	public boolean isMdmIsSecureFileChooserEnabled() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsSecureBrowserEnabled()
	 */
	public boolean isMdmIsSecureBrowserEnabled() {

		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsSecureEditorEnabled()
	 */
	public boolean isMdmIsSecureEditorEnabled() {

		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsImportFromGalleryAllowed()
	 */
	public boolean isMdmIsImportFromGalleryAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isSingleTaskModeAllowed()
	 */
	public boolean isSingleTaskModeAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsExportContactsAllowed()
	 */
	public boolean isMdmIsExportContactsAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsExportAllowed()
	 */
	public boolean isMdmIsExportAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmIsImportFromCameraAllowed()
	 */
	public boolean isMdmIsImportFromCameraAllowed() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#shouldPromptUser(android.content.Context, boolean)
	 */
	public boolean shouldPromptUser(Context context, boolean bPromptIfUnknown) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#editDocument(android.content.Context, android.net.Uri)
	 */
	public boolean editDocument(Context context, Uri uri) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getSecureViewerIntent(android.content.Context, android.net.Uri, boolean, boolean)
	 */
	public Intent getSecureViewerIntent(Context context, Uri uri, boolean asExported, boolean isLocal) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmDir(android.content.Context, java.lang.String, int)
	 */
	public File getMdmDir(Context context, String name, int mode) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#queryMdmStorage(int)
	 */
	public long queryMdmStorage(int flags) {
		// The int overload selects a storage volume by its flags, while the String overload below
		// measures a given path.
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#isMdmUpdating()
	 */
	public boolean isMdmUpdating() {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#decrypt(java.lang.String)
	 */
	public String decrypt(String value) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#viewDocument(android.content.Context, android.net.Uri, boolean, boolean)
	 */
	public boolean viewDocument(Context context, Uri uri, boolean newTask, boolean local) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmDatabasePath(java.lang.String)
	 */
	public File getMdmDatabasePath(String sFile) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmFilesDir(android.content.Context, boolean)
	 */
	public File getMdmFilesDir(Context context,boolean bUseExternal) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmCacheDir(android.content.Context)
	 */
	public File getMdmCacheDir(Context context) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#queryMdmStorage(java.lang.String)
	 */
	public long queryMdmStorage(String sFile) {
		throw new UnsupportedOperationException();
	}


	public boolean initialize(Application appContext) {
		// A subclass must override this before it can be set up with the Application.
		// DefaultMdmProvider stores the context and returns true.
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmDatabaseCreationPath(java.lang.String)
	 */
	public File getMdmDatabaseCreationPath(String sFile) {
		
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#copyMdmFileFromSecureContainer(java.lang.String)
	 */
	public File copyMdmFileFromSecureContainer(String sFile) {
		throw new UnsupportedOperationException();
	}


	/**
	 * @see app.mdm2.MdmProvider#getMdmNewFileInputStream(java.lang.String)
	 */
	public InputStream getMdmNewFileInputStream(String sUri)
			throws FileNotFoundException {
		throw new UnsupportedOperationException();
	}


	public void onCleanup() {
		
		// Unlike onActivityPause and activityCreated below, onCleanup and onRelease throw when
		// they are not overridden.
		throw new UnsupportedOperationException();
	}


	public boolean isCopyMdmFileFromSecureContainerAllowed(String path) {
		
		throw new UnsupportedOperationException();
	}


	public boolean isPathProtected(String path) {
		throw new UnsupportedOperationException();
	}
	
	public Intent createSecureFileChooserIntent(Context context, String pkg, Intent... base) {
		
		throw new UnsupportedOperationException();
	}


	public void startIntentForFile(Activity activityForResult,
			String packageName, Intent baseIntent, boolean useIntent,
			int requestCode) {
		
		throw new UnsupportedOperationException();
	}
	
	public HttpEntity getMdmSecureHttpEntity(HttpEntity entity) {
		
		throw new UnsupportedOperationException();
	}

	public File[] getMdmListFiles(File file, FilenameFilter filter) {
		throw new UnsupportedOperationException();
	}
	
	public File[] getMdmListFiles(File file, FileFilter filter) {
		throw new UnsupportedOperationException();
	}
	
	public File[] getMdmListFiles( File file ) {
		
		throw new UnsupportedOperationException();
	}
	
	public File copyMdmFileToSecureContainer( File file ) {
		
		throw new UnsupportedOperationException();
	}
	

	public boolean canSecureViewerOpenFileType(String path) {
		
		throw new UnsupportedOperationException();
	}
	
	
	
	public boolean openURLInSecureBrowser(Context context, String url) {
		
		throw new UnsupportedOperationException();
	}
	
	public boolean saveDocumentToSecureFileStore(Context context, Uri uri) {
		
		throw new UnsupportedOperationException();
	}
	
	public boolean isMdmSecureContainerFile(Context context, String filePath) {
		
		throw new UnsupportedOperationException();
	}
	
	public boolean isAppAllowedForExport(ResolveInfo mapInfo) {
		
		throw new UnsupportedOperationException();
	}
	
	
	public boolean isMdmProvisioning() {
		
		throw new UnsupportedOperationException();
	}
	
	
	public void onRelease() {
		
		throw new UnsupportedOperationException();
	}
	/**
	 * Empty bodies, so lifecycle callbacks do nothing on subclasses that do not track activities.
	 */
	public void onActivityPause(Activity app) {
	}
	public void activityCreated(Activity app) {
	}
	
	public OutputStream getMdmNewFileOutputStream(File file)
			throws FileNotFoundException {
		throw new UnsupportedOperationException();
	}


	public void mdmSendEmail(Activity activityForResult, Intent intent,
			boolean forResult, int requestCode) {
		throw new UnsupportedOperationException();
		
	}


	public boolean requestConfig(Context context) {
		// DefaultMdmProvider returns false here, so it never requests configuration.
		throw new UnsupportedOperationException();
	}


	public boolean isMdmEncrypting() {
		throw new UnsupportedOperationException();
	}


	public String encrypt(String value) {
		throw new UnsupportedOperationException();
	}


	public Object getCustomClipboardManager(String serviceId, Context context,
			ClipboardManager clipboard, Object clip) {
		// Takes and returns Object, which leaves the clip type to the subclass. DefaultMdmProvider
		// returns null.
		throw new UnsupportedOperationException();
	}

}
