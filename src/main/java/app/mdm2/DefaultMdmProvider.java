/*
 * Replaces BaseMdmProvider's throwing defaults with direct answers. Files map straight to java.io
 * paths and streams, free space comes from StatFs, intents start through AppUtils, and most policy
 * checks return fixed values. A few checks defer to the MDM singleton: the package-name export
 * check, the contacts export check and the copy-from-outside check. initialize must run before the
 * database path methods, which read appContext; copyMdmFileFromSecureContainer instead falls back
 * to MDM's context when appContext is unset. queryMdmStorage(int) keeps its StatFs objects and
 * results in static fields that all instances share.
 */
package app.mdm2;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.pelrara.android.common.mdm.MDM;

import app.common.AppUtils;
import app.log.AppLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.apache.http.HttpEntity;

public class DefaultMdmProvider extends BaseMdmProvider {
	
	/**
	 * Null until initialize runs or copyMdmFileFromSecureContainer fills it from MDM. The database
	 * path methods dereference it without a check.
	 */
	public Context appContext = null;
	
	/**
	 * @see app.mdm2.BaseMdmProvider#initialize(android.app.Application)
	 */
	@Override
	public boolean initialize(Application appContext) {
		// Stores the application context. getMdmDatabasePath and getMdmDatabaseCreationPath need it, so call
		// initialize before using them.
		this.appContext = appContext.getApplicationContext();
		return true;
	}
	
	public boolean isMdmIsImportFromCameraAllowed() {
		return true;
	}
	
	public boolean openURLInSecureBrowser(Context context, String url) {
		return false;
	}
	
	public boolean saveDocumentToSecureFileStore(Context context, Uri uri) {
		return false;
	}
	
	public boolean isMdmSecureContainerFile(Context context, String filePath) {
		return false;
	}
	
	public boolean canSecureViewerOpenFileType(String path) {
		return false;
	}

	@Override
	public boolean canSecureEditorEditFileType(String extension) {
		return false;
	}

	@Override
	public boolean isCopyMdmFileFromSecureContainerAllowed(String path) {
		return true;
	}

	@Override
	public boolean isPathProtected(String path) {
		return false;
	}

	@Override
	public boolean isAppAllowedForExport(String sApp) {
		// The name-based check asks the MDM singleton, while the ResolveInfo overload below
		// returns true for every app.
		return MDM.instance().isAppAllowedForExport(sApp);
	}

	@Override
	public boolean editDocument(Context context, Uri uri) {
		return false;
	}

	@Override
	public boolean viewDocument(Context context, Uri uri, boolean newTask, boolean local) {
		return false;
	}

	@Override
	public Intent getSecureViewerIntent(Context context, Uri uri, boolean asExported, boolean isLocal) {
		return null;
	}

	@Override
	public boolean isAppAllowedForExport(ResolveInfo mapInfo) {
		return true;
	}
	
	
	/**
	 * @see app.mdm2.MdmProvider#getMDMAgentLaunchIntent(Context)
	 */
	public Intent getMDMAgentLaunchIntent(Context ctx) {
		return null;
	}

	/***************************************************************/
	// Basic file resolution methods below

	public File copyMdmFileToSecureContainer(File file) {
		// Returns the same File without copying it.
		return file;
	}

	/**
	 * Copies the file into the app's files directory unless it is already there.
	 */
	public File copyMdmFileFromSecureContainer(String sFile) {
		if(appContext == null)
			appContext = MDM.instance().getAppContext();
		File appRoot = AppUtils.getAppFilesDir(appContext);
		File file = getMdmFile(sFile);
		String appPath = appRoot.getAbsolutePath();
		// The check is a plain string prefix test. Example: with appPath "/data/x/files",
		// "/data/x/files/a.txt" is returned as it is, but "/sdcard/a.txt" is copied and
		// "/data/x/files/a.txt" is returned for it. A relative path never matches, so it is always
		// copied.
		if(!sFile.startsWith(appPath)) {
			try {
				if(AppUtils.copyFile(file, appRoot, false))
					return new File(appRoot,file.getName());
			}
			catch( IOException ioex ) {
				// A failure is only logged. The caller then gets the original file back, just as
				// when copyFile returns false.
				AppLogger.fine(ioex, "Failed to copy file (" + sFile + ") from secure container.");
			}
		}
		return file;
	}
	
	
	public File getMdmDatabasePath(String name) {
		return appContext.getDatabasePath(name);
	}


	public File getMdmFile(String uri) {
		// The string is used as a file path exactly as given; no URI parsing happens.
		return new File(uri);
	}


	public File getMdmDatabaseCreationPath(String sFile) {
		return getMdmDatabasePath(sFile);
	}


	public InputStream getMdmNewFileInputStream(String sUri)
			throws FileNotFoundException {
		return new FileInputStream(sUri);
	}


	public long queryMdmStorage(String path) {
		StatFs ss = createStatFs(new File(path).getPath());
		// Casting to long before multiplying avoids int overflow. For example, 1,000,000 free
		// blocks of 4096 bytes is 4,096,000,000, which is above Integer.MAX_VALUE.
		return (long)ss.getAvailableBlocks() * ss.getBlockSize();
	}

	/**
	 * Both queryMdmStorage overloads create StatFs only through this method.
	 */
	public StatFs createStatFs(String path) {
		return new StatFs(path);
	}

	public File getMdmEnvDataDirectory() {
		return Environment.getDataDirectory();
	}


	
	
	public boolean isMdmSecureBrowserRequired() {
		return false;
	}

	public boolean isMdmControllingAccess() {
		return false;
	}

	public boolean isMdmIsImportFromGalleryAllowed() {
		return true;
	}

	@Override
	public boolean isMdmContaining() {
		return false;
	}

	@Override
	public boolean isMdmManagingAllSettings() {
		return false;
	}

	@Override
	public boolean isMdmManagingSecurity() {
		return false;
	}

	@Override
	public String getMdmDeviceId() {
		return null;
	}

	@Override
	public String getMdmHttpHeaderPackageId() {
		return null;
	}

	@Override
	public boolean isMdmEncrypting() {
		return false;
	}

	@Override
	public boolean isMdmIsSaveAsAllowed() {
		return true;
	}

	@Override
	public boolean isMdmIsImportAllowed() {
		return true;
	}

	@Override
	public boolean isSingleHttpInstancePerRequest() {
		return true;
	}

	@Override
	public boolean isMdmIsImportFromSDCardAllowed() {
		return true;
	}

	@Override
	public boolean isMdmEncryptionAvailable() {
		return false;
	}

	@Override
	public boolean isMdmIsPrintAllowed() {
		return true;
	}

	@Override
	public boolean isMdmIsSecureDocumentStoreEnabled() {
		return true;
	}

	@Override
	public boolean isMdmIsSecureEditorEnabled() {
		return false;
	}

	@Override
	public boolean isMdmIsSecureViewerEnabled() {
		return true;
	}

	@Override
	public boolean isMdmIsCopyPasteAllowed() {
		return true;
	}

	@Override
	public boolean isPlayMoviesAllowed() {
		return true;
	}

	@Override
	public boolean isMdmIsScreenShotAllowed() {
		return true;
	}

	@Override
	public boolean isMdmIsLocationServicesAllowed() {
		return true;
	}

	
	/***************************************************************/
	// These methods are used to determine if the app is constrained by MDM
	
	public boolean isMdmProvisioning() {
		return true;
	}
	
	public boolean isMdmIsExportAllowed() {
		return true;
	}
	public boolean isMdmIsExportContactsAllowed() {
		// Asks the MDM singleton instead of this class's own isMdmIsExportAllowed, which always
		// returns true.
		return MDM.instance().isMdmIsExportAllowed();
	}


	public boolean isMdmUpdating() {
		return true;
	}
	
	public String decrypt(String value) {
		return null;
	}
	
	/**
	 * Null, so isPackageAllowedForExport relies on isMdmIsExportAllowed, which is always true here.
	 */
	public Set getWhiteListedApps() {
		return null;
	}
	
	public boolean requestConfig(Context context) {
		return false;
	}



	/***************************************************************/
	// These methods can be used to obtain standard paths for the app

	public File getMdmDir(Context context, String name, int mode) {
		return context.getDir(name,mode);
	}


	public File[] getMdmListFiles(File file) {
		// File.listFiles returns null when the path is not a directory or cannot be read, so
		// callers must check for null.
		return file.listFiles();
	}

	public File getMdmCacheDir(Context context) {
		return context.getCacheDir();
	}

	@Override
	public File getMdmFilesDir(Context context, boolean bUseExternal) {
		// bUseExternal is ignored; the result is always the internal files directory.
		return context.getFilesDir();
	}


	/**
	 * Free space on internal storage for {@link Context#MODE_PRIVATE},
	 * otherwise on external storage.
	 */
	public long queryMdmStorage(int flags) {
		
		AppLogger.traceEntry("dataPath = %d", flags);
		// Only MODE_PRIVATE selects internal storage. Any other flags value measures the external
		// storage root.
		if (flags == Context.MODE_PRIVATE) {
			File f = getMdmEnvDataDirectory();
			// The first call creates the StatFs object and later calls restat it, so every call
			// reads fresh numbers without allocating a new object.
			if( internalStats == null )
				internalStats = createStatFs(f.getPath());
			else
				internalStats.restat(f.getPath());
			internalAvailable = (long)internalStats.getAvailableBlocks() * internalStats.getBlockSize();
		}
		else{
			File f = AppUtils.getExternalStorageRoot();
			if( externalStats == null )
				externalStats = createStatFs(f.getPath());
			else
				externalStats.restat(f.getPath());
			externalAvailable = (long)externalStats.getAvailableBlocks() * externalStats.getBlockSize();
		}
		// Tests flags again to choose which cached value to log and return. The value for the
		// other volume stays as the last query left it.
		if (flags == Context.MODE_PRIVATE){
			AppLogger.traceExit("Internal storage available is: %d", internalAvailable);
			return internalAvailable;
		}
		else{
			AppLogger.traceExit("External storage available is: %d", externalAvailable);
			return externalAvailable;
		}
	}
	/**
	 * Static, so shared by every instance. Each queryMdmStorage call refreshes only the stats and
	 * value for the volume it was asked about.
	 */
	public static StatFs internalStats;
	/**
	 * Null until the first query of the external volume. Each available value stays 0 until its
	 * volume has been queried once.
	 */
	public static StatFs externalStats;
	public static long internalAvailable;
	public static long externalAvailable;


	public File[] getMdmListFiles(File file, FileFilter filter) {
		return file.listFiles(filter);
	}

	public File[] getMdmListFiles(File file, FilenameFilter filter) {
		return file.listFiles(filter);
	}

	public void startIntentForFile(Activity activity,
			String packageName, Intent intent, boolean useCaller, int requestCode) {

		// packageName is unused. useCaller chooses a plain start or a start for a result with
		// requestCode.
		if( useCaller == false )
			AppUtils.startActivitySafely(activity, intent);
		else
			AppUtils.startActivityForResultSafely(activity, intent, requestCode);
	}


	/**
	 * @see app.mdm2.BaseMdmProvider#isCopyMdmFileFromSecureContainerAllowed()
	 */
	public boolean isCopyMdmFileFromSecureContainerAllowed() {
		// This no-argument form returns false, while the path overload returns true for every
		// path; the two are answered separately.
		return false;
	}
	
	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmCopyFromOutsideSecureContainerAllowed()
	 */
	public boolean isMdmCopyFromOutsideSecureContainerAllowed() {
		// Defers to MDM's isCopyMdmFileFromSecureContainerAllowed, which is a check with a
		// different name from this method.
		return MDM.instance().isCopyMdmFileFromSecureContainerAllowed();
	}


	/**
	 * @see app.mdm2.BaseMdmProvider#isMdmIsSecureFileChooserEnabled()
	 */
	public boolean isMdmIsSecureFileChooserEnabled() {
		return false;
	}


	public boolean isMdmIsSecureBrowserEnabled() {
		return false;
	}	
	public boolean isSingleTaskModeAllowed() {
		return true;
	}


	public OutputStream getMdmNewFileOutputStream(File file)
			throws FileNotFoundException {

		// FileOutputStream truncates an existing file and creates a missing one.
		return new FileOutputStream(file);
	}

	public boolean shouldPromptUser(Context context, boolean bPromptIfUnknown) {
		return true;
	}

	public void mdmSendEmail(Activity activity, Intent intent,
			boolean forResult, int requestCode) {
		if(forResult)
			AppUtils.startActivityForResultSafely(activity, intent, requestCode);
		else
			AppUtils.startActivitySafely(activity, intent);
	}

	public boolean mdmCopyFile(File src, File dest, boolean deleteOnCopy)
			throws IOException {

		// A missing source returns false, and dest is left untouched.
		if(!src.exists())
			return false;

		// File.equals compares the two abstract paths. An identical path counts as already copied
		// and returns true.
		if(src.equals(dest))
			return true;

		if(dest.exists())
			dest.delete();

		FileOutputStream fos = new FileOutputStream(dest);
		// The nested finally blocks close the input and then the output, even when a read or write
		// throws.
		try {
			FileInputStream fis = new FileInputStream(src);
			try {
				byte[] data = new byte[4096];
				int br = fis.read(data);
				// read returns -1 at the end of the file, and exactly br bytes from each read are
				// written.
				while(br >= 0) {
					fos.write(data, 0, br);
					br = fis.read(data);
				}
			} finally {
				fis.close();
			}
		} finally {
			fos.close();
		}
		// The source is deleted only after both streams closed without an exception. The result of
		// delete is not checked.
		if(deleteOnCopy)
			src.delete();

		return true;
	}


	public void onCleanup() {
	}


	public void onRelease() {
	}

	public Intent createSecureFileChooserIntent(Context context, String pkg, Intent... base) {
		return null;
	}


	public String encrypt(String value) {
		return null;
	}


	public Object getCustomClipboardManager(String serviceId, Context context,
			ClipboardManager clipboard, Object clip) {
		return null;
	}
	
	public HttpEntity getMdmSecureHttpEntity(HttpEntity entity) {
		// Returns the entity unchanged.
		return entity;
	}

}
