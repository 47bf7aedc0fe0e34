/*
 * Declares what a provider must answer beyond BlockProvider's block queries. This covers policy
 * checks such as import, export, copy-paste, print and screenshots, and where files, databases and
 * caches live and how streams on them open. It also covers free storage, encryption and the
 * launching of intents, email and documents. BaseMdmProvider implements every method, either with
 * working block and package logic or by throwing. DefaultMdmProvider and the preferences-based
 * subclass replace the throwing methods they need.
 */
package app.mdm2;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelrara.android.common.mdm.BlockProvider;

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
 * Interface for MDM-compatible file/network/app access providers.
 *
 */
public interface MdmProvider extends BlockProvider {

	public boolean isMdmUpdating();

	public boolean saveDocumentToSecureFileStore( Context context, Uri uri );

	/**
	 * This overload is answered separately from the no-argument form. DefaultMdmProvider returns
	 * true here for any path but false from the other form.
	 */
	public boolean isCopyMdmFileFromSecureContainerAllowed( String sPath );
	
	public boolean canSecureViewerOpenFileType( String sFile );

	public boolean canSecureEditorEditFileType( String sFile );

	public boolean isPathProtected( String sPath );

	public boolean isMdmEncrypting();

	public boolean isMdmIsSaveAsAllowed();

	public boolean isMdmIsImportFromCameraAllowed();

	public boolean isMdmProvisioning();
	
	public File copyMdmFileToSecureContainer( File file );

	public File copyMdmFileFromSecureContainer( String sPath );
	
	public File getMdmFile( String sPath );

	public File getMdmDatabasePath(String sPath);

	public File getMdmDatabaseCreationPath( String sPath );
	
	public InputStream getMdmNewFileInputStream( String sUri ) throws FileNotFoundException;
	
	public String decrypt( String value );

	/**
	 * Measures free space at a path, while the int overload chooses a volume from flags.
	 */
	public long queryMdmStorage(String sPath);

	public boolean isMdmControllingAccess();

	public boolean isMdmIsExportAllowed();
	
	/**
	 * Decides by package name. BaseMdmProvider's isPackageAllowedForExport is a separate check
	 * that does not call this method.
	 */
	public boolean isAppAllowedForExport( String sApp );

	/**
	 * Return the set of approved packages for allowed access.
	 * @return
	 */
	public Set getWhiteListedApps();

	public OutputStream getMdmNewFileOutputStream(File file)
			throws FileNotFoundException;
	
	public boolean isMdmIsImportAllowed();
	
	public boolean isMdmEncryptionAvailable();

	public File getMdmEnvDataDirectory();
	
	public String getMdmDeviceId();

	public long queryMdmStorage(int flags);

	public HttpEntity getMdmSecureHttpEntity(HttpEntity entity);

	boolean isSingleHttpInstancePerRequest();

	void startIntentForFile(Activity activityCallback,
			String packageName, Intent intent, boolean forResult,
			int requestCode);

	/**
	 * The three getMdmListFiles overloads mirror File.listFiles in DefaultMdmProvider, including
	 * its null result for a non-directory.
	 */
	File[] getMdmListFiles(File file, FilenameFilter filter);

	File[] getMdmListFiles(File file, FileFilter filter);

	File getMdmCacheDir(Context context);

	File getMdmDir(Context context, String name, int mode);

	Object getCustomClipboardManager(String serviceId, Context context,
			ClipboardManager clipboard, Object clip);

	boolean editDocument(Context context, Uri uri);

	Intent getSecureViewerIntent(Context context, Uri uri, boolean asLink,
			boolean isInternal);

	boolean viewDocument(Context context, Uri uri, boolean fromInternal,
			boolean isExternalStore);

	/**
	 * Returns false when the source is missing. The default implementation deletes the source only
	 * after a full copy, and only when deleteSource is true.
	 */
	boolean mdmCopyFile(File source, File dest, boolean deleteSource)
			throws IOException;

	void mdmSendEmail(Activity activityForResult, Intent intent,
			boolean forResult, int requestCode);

	Intent createSecureFileChooserIntent(Context context, String pkg, Intent... base);

	boolean openURLInSecureBrowser(Context context, String url);

	boolean isMdmIsPrintAllowed();

	boolean isMdmIsImportFromSDCardAllowed();

	boolean isMdmIsSecureDocumentStoreEnabled();

	boolean isMdmSecureContainerFile(Context context, String filePath);

	boolean requestConfig(Context context);

	boolean isMdmIsSecureViewerEnabled();

	boolean isSingleTaskModeAllowed();

	boolean isMdmIsExportContactsAllowed();

	boolean shouldPromptUser(Context context, boolean bPromptIfUnknown);

	boolean isPlayMoviesAllowed();

	public boolean isMdmCopyFromOutsideSecureContainerAllowed();

	public boolean isMdmIsSecureFileChooserEnabled();
	
	public boolean isMdmIsSecureBrowserEnabled();
	
	public boolean isMdmIsSecureEditorEnabled();
	public boolean isMdmIsCopyPasteAllowed();
	public boolean isMdmIsLocationServicesAllowed();
	
	public boolean isMdmIsImportFromGalleryAllowed();
	
	public Intent getMDMAgentLaunchIntent(Context ppContext);

	/**
	 * BaseMdmProvider returns a new empty Bundle, so implementations without defaults need not
	 * override this.
	 */
	Bundle getConfigurationDefaultValues();

	boolean isAppAllowedForExport(ResolveInfo resolveInfo);
	File[] getMdmListFiles(File newFile);
	String encrypt(String value);
	File getMdmFilesDir(Context context, boolean external);
	/**
	 * BaseMdmProvider implements these lifecycle hooks as no-ops.
	 */
	void activityCreated(Activity app);
	void onActivityPause(Activity app);

	boolean isCopyMdmFileFromSecureContainerAllowed();

	boolean isMdmSecureBrowserRequired();

	boolean isMdmManagingAllSettings();

	boolean isMdmManagingSecurity();

	String getMdmHttpHeaderPackageId();

	boolean isMdmContaining();

	boolean isMdmIsScreenShotAllowed();
	
}
