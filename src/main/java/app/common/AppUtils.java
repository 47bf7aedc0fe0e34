/*
 * Static helpers used across the app. They cover Parcel serialization that records each object's
 * class name so it can be rebuilt by reflection, and a device ID that prefers the ID from
 * MDM.instance() and persists a generated one. They also cover storage and folder lookups,
 * activity launches that fall back to an error toast, hex conversion, rebuilding request URLs from
 * an HttpContext, HTML stripping and Bundle masking. The shared state is the static tabletChecker
 * override and the StatFs objects and byte counts that getAvailableStorage caches and overwrites.
 * Parcel writers and readers must be called in matching pairs and in the same order.
 */
package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Parcelable.Creator;
import android.os.StatFs;
import android.provider.Settings.Secure;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.R;
import com.pelrara.android.common.mdm.MDM;

import app.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.XMLReader;

public class AppUtils {

	/**
	 * When set, isTabletLayout uses this checker instead of the screen-size bucket.
	 */
	public static TabletChecker tabletChecker = null;
	/**
	 * Cached by getAvailableStorage: created on first use and restat on later calls; the two byte
	 * counts hold the last computed results.
	 */
	public static StatFs externalStatFs = null;
	public static StatFs internalStatFs = null;
	public static long internalAvailableBytes = 0;
	public static long externalAvailableBytes = 0;

	/**
	 * Writes the class name, then the object's own data; a null object is written as a null string
	 * so readParcelable returns null for it.
	 */
	public static void writeParcelable(Parcelable parcelable, Parcel dest, int flags) {
		if (parcelable != null) {
			dest.writeString(parcelable.getClass().getName());
			parcelable.writeToParcel(dest, flags);
		}
		else {
			dest.writeString(null);
		}
	}

	public static File getLotusDir(Context context) {
		File lotusDir = null;

		// Compares against one exact managing-package value; on a match the reflective lookup is
		// skipped and the external storage root is used.
		boolean isMobileIron = "com.mobileIron".equals(MDM.instance().getMdmManagingPackage());
		if (!isMobileIron) {
			try {
				// Looked up by reflection, so any failure (missing method, invocation error)
				// leaves lotusDir null and takes the fallback below.
				Method getExtFilesDirMethod = context.getClass().getMethod("getExternalFilesDir", new Class[] {String.class});
				File extDir = (File) getExtFilesDirMethod.invoke(context, new Object[] {null});
				if (null != extDir) {
					String extPath = extDir.getAbsolutePath();
					// Removes an "external_sd" or "sd" segment after "/sdcard/":
					// "/mnt/sdcard/external_sd/Android/data/x/files" becomes
					// "/mnt/sdcard/Android/data/x/files"; the class [/$] matches a literal '/' or
					// '$', which is carried into the result.
					String newPath = extPath.replaceAll("/sdcard/(?:external_)?sd([/$]?)", "/sdcard$1");
					if (!newPath.equals(extPath)) {
						lotusDir = new File(newPath, "Lotus");
					}
					else {
						lotusDir = new File(extDir, "Lotus");
					}
				}
			}
			catch (Exception ex) {
				// fall back to the external storage root below
			}
		}

		// Reached when the reflective path was skipped, threw or returned null; the fixed
		// subfolder then sits under the external storage root.
		if (null == lotusDir) {
			File sdDir = Environment.getExternalStorageDirectory();
			lotusDir = new File(sdDir, "Lotus");
		}
		if (!lotusDir.exists()) {
			lotusDir.mkdirs();
		}

		return lotusDir;
	}

	public static boolean isSamsungSghI747() {
		return "SAMSUNG-SGH-I747".equals(Build.MODEL);
	}

	@SuppressLint("InlinedApi")
	public static boolean isTabletLayout(Context context) {
		boolean isTablet = false;
		if (null != tabletChecker) {
			isTablet = tabletChecker.isTablet(context);
		}
		else {
			// Counts both the LARGE and XLARGE screen-size buckets as tablet; NORMAL and SMALL
			// give false.
			isTablet = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE || (context
					.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		}
		return isTablet;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public static void showError(Context context) {
		// A null message makes showToast substitute its default error string.
		showToast(context, null);
	}

	public static File getDefaultFilesDir(Context context) {
		return getMdmFilesDir2(context, true);
	}

	// Will return path of Lotus folder in external storage e.g. /mnt/sdcard/Lotus
	public static String getExternalPath(Context context) {

		// Returns null when external storage is not mounted, without creating any folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File extDir = AppUtils.getLotusDir(context);
			extDir.mkdirs();
			return extDir.getAbsolutePath();
		}

		return null;

	}

	public static Parcelable readParcelable(Parcel source) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException,
			ClassNotFoundException {
		Parcelable parcelable = null;
		// Reads the class name written by writeParcelable; null means a null object was written.
		String className = source.readString();
		if (className != null) {
			Class<?> clazz = Class.forName(className);
			// Uses the class's static CREATOR field; the parcel must sit right after the name, so
			// reads must mirror writes exactly.
			parcelable = ((Creator<? extends Parcelable>) clazz.getDeclaredField("CREATOR").get(null)).createFromParcel(source);
		}
		return parcelable;
	}

	public static boolean isGtP3113() {
		return "GT-P3113".equals(Build.MODEL);
	}

	public static void writeParcelableCollection(Collection<? extends Parcelable> collection, Parcel dest, int flags) {
		// A null and an empty collection both write a count of 0 and read back as nothing added.
		if (collection != null && collection.size() > 0) {
			// Layout is a count, then for each element its class name (or null) followed by its
			// data.
			dest.writeInt(collection.size());
			for (Parcelable parcelable : collection) {
				if (parcelable != null) {
					dest.writeString(parcelable.getClass().getName());
					parcelable.writeToParcel(dest, flags);
				}
				else {
					dest.writeString(null);
				}
			}
		}
		else {
			dest.writeInt(0);
		}
	}

	public static String getHexDeviceId() {
		// Normalizes the MDM device ID to a hex string of at most 16 chars, or null when that is
		// not possible.
		String mamDeviceId = MDM.instance().getMdmDeviceId();
		if (mamDeviceId != null) {
			// A case-insensitive "android" prefix is dropped: "Android-1a2b3c" becomes "-1a2b3c".
			if (mamDeviceId.toLowerCase().startsWith("android")) {
				mamDeviceId = mamDeviceId.substring(7);
			}
			// Leading non-hex chars are trimmed, so "-1a2b3c" becomes "1a2b3c"; an ID with no hex
			// digit at all ends as "" and is returned as such.
			while (mamDeviceId.length() > 0 && Character.digit(mamDeviceId.charAt(0), 16) == -1) {
				mamDeviceId = mamDeviceId.substring(1);
			}
			// IDs longer than 16 hex chars are rejected outright, not truncated.
			if (mamDeviceId.length() > 16) {
				mamDeviceId = null;
			}
			if (mamDeviceId != null) {
				boolean isValidHex = true;
				// Any non-hex char after the first hex digit, e.g. in "1a-2b", rejects the whole
				// ID.
				for (int i = 0; i < mamDeviceId.length(); i++) {
					if (Character.digit(mamDeviceId.charAt(i), 16) == -1) {
						isValidHex = false;
						break;
					}
				}
				if (!isValidHex) {
					mamDeviceId = null;
				}
			}
		}
		return mamDeviceId;
	}

	@SuppressWarnings("unchecked")
	public static void readParcelableCollection(Collection<? extends Parcelable> collection, Parcel source) throws IllegalArgumentException, SecurityException, IllegalAccessException,
			NoSuchFieldException, ClassNotFoundException {
		// Appends to the caller's collection rather than replacing its contents; a count of 0 adds
		// nothing.
		int count = source.readInt();
		// Caches each class's CREATOR so reflection runs once per distinct class name within this
		// call.
		Map<String, Creator<? extends Parcelable>> creatorMap = new HashMap<String, Creator<? extends Parcelable>>();

		for (int i = 0; i < count; i++) {
			String className = source.readString();
			if (className != null) {
				Creator<? extends Parcelable> creator = creatorMap.get(className);
				if (creator == null) {
					Class<?> clazz = Class.forName(className);
					creator = (Creator<? extends Parcelable>) clazz.getDeclaredField("CREATOR").get(null);
					creatorMap.put(className, creator);
				}
				((Collection<Parcelable>) collection).add(creator.createFromParcel(source));
			}
			else {
				((Collection<Parcelable>) collection).add(null);
			}
		}
	}

	public static byte[] hexToBytes(String inString) {
		byte[] rVal = new byte[0];
		// A null or odd-length string yields an empty array.
		if (inString != null && (inString.length() % 2) == 0) {
			int size = inString.length() / 2;
			rVal = new byte[size];
			int index = 0;
			char chars[] = inString.toCharArray();
			int len = chars.length;

			// The loop advances c twice per pass, reading a high then a low digit: "1F" gives 1*16
			// + 15 = 31; "FF" gives 240, which wraps to -16 in a byte, then +15 = -1, i.e. 0xFF.
			for (int c = 0; c < len; ++c) {
				rVal[index++] = hexDigitValue((byte) (chars[c++])); // two hex
																	// chars per
																	// byte
				rVal[index - 1] *= 16; // hex byte value for first char
				rVal[index - 1] += hexDigitValue((byte) (chars[c]));
			}

		}
		return rVal;
	}

	public static void showToast(Context context, String message) {
		// A null context is ignored silently, so callers need no null check.
		if (null == context) {
			return;
		}
		// Display a user friendly error message to the user
		if (TextUtils.isEmpty(message)) {
			message = context.getString(R.string.err_unresolved_intent);
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the ID stored under idPrefKey when present. Otherwise it derives one, prefixes
	 * "Android_" plus the MDM wrapping package, and saves it under the key. Example: hex ID "1a2b"
	 * with wrapping package "pkg" gives "Android_pkg_1a2b".
	 */
	public static String getDeviceId(Context context, String idPrefKey) {
		String deviceid = null;
		SharedPreferences preferences = LotusApplication.getSharedPreferences(context);
		if (null != idPrefKey) { // But if they didn't send you a key to store it
									// with, you have to generate one, so you
									// best check for one already
			deviceid = preferences.getString(idPrefKey, null);
			if (null != deviceid) {
				return deviceid;
			}
		}

		// Try to get the current Android id

		String id = null;

		// If you have a MAM wrapper, get the id from the MAM
		id = getHexDeviceId();
		// The Android ID is read only when the MDM ID could not be normalized. An MDM result of ""
		// is not null, so it skips this step and is replaced by the generated form below.
		if (id == null) {
			// Otherwise, fall back to the Android ID
			id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		}
		// Null, empty and two fixed values are treated as unusable. A random ID is made only when
		// a key exists to persist it; without one, each call would produce a different ID.
		if (null == id || id.length() == 0 || "9774d56d682e549c".equals(id) || "000000000000000".equals(id)) {
			if (null == idPrefKey) {
				AppLogger.severe("Cannot generate a random deviceid unless you provide a key to store it in", new Object[0]);
				return null;
			}
			// 32 uppercase hex chars from a random UUID, plus "_gen".
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase() + "_gen";
		}

		// Create a pre-pend string for Android and the MAM Provider
		String mappid = "";

		// Get the mamProvider Name to tack on to the deviceid
		String mamProviderPrivateName = MDM.instance().getMdmWrappingPackage();

		// An empty wrapping package name is treated like null and gives plain "Android_".
		if (null != mamProviderPrivateName && mamProviderPrivateName.length() > 0) {
			mappid = "Android_" + mamProviderPrivateName + "_";
		}
		else {
			mappid = "Android_";
		}

		deviceid = mappid + id;

		// Store it if they gave us a key to store it with
		if (null != idPrefKey) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(idPrefKey, deviceid);
			// commit writes synchronously, so the ID is stored before it is returned.
			editor.commit();
		}

		return deviceid;
	}

	public static boolean startActivitySafely(Context context, Intent intent) {
		// The resolve check unwraps a chooser intent first; an unresolvable intent skips the
		// launch and shows the default error toast.
		if (canResolveIntent(context, intent)) {
			try {
				context.startActivity(intent);
				return true;
			}
			catch (SecurityException e) {
				AppLogger.fine(e);
			}
		}
		showError(context);
		return false;
	}

	// Utility method to read a file, up to 100000 bytes
	public static String readFile(File file) {
		return readFileLimited(file, 100000);
	}

	// Utility method for copying a file
	public static boolean copyFile(File in, File outDir, boolean move) throws IOException {
		// Returns false without touching outDir when the source is missing.
		if (!in.exists()) {
			return false;
		}

		// The copy keeps the source file name; an existing file of that name in outDir is deleted
		// first.
		File out = new File(outDir, in.getName());

		if (out.exists()) {
			out.delete();
		}

		FileOutputStream fos = new FileOutputStream(out);
		FileInputStream fis = new FileInputStream(in);

		int buffSize = 4096;

		int bytesRead = 0;
		byte[] buffer = new byte[buffSize];

		// Read in a buffer of data in the *read* buffer
		bytesRead = fis.read(buffer);

		// read returns -1 only at end of file, so the loop copies in chunks of up to 4096 bytes
		// until then.
		while (bytesRead >= 0) {
			// While we have data, write out the buffer to our output stream
			fos.write(buffer, 0, bytesRead);

			bytesRead = fis.read(buffer);
		}

		fos.close();

		fis.close();

		// With move true, the source is deleted only after both streams are closed.
		if (move) {
			in.delete();
		}

		return true;
	}

	public static Dialog createAlertDialog(Context context, String message, boolean showError, OnClickListener onClickListener) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(context);
		// Not cancelable, so the single OK button is the way out.
		bldr.setMessage(message).setCancelable(false);
		if (onClickListener != null) {
			bldr.setNegativeButton(R.string.ok_button, onClickListener);
		}
		else {
			// The no-op listener still closes the dialog, since AlertDialog buttons dismiss it
			// after the callback runs.
			bldr.setNegativeButton(R.string.ok_button, new OnClickListener() { // Just
																				// dismiss
																				// dialog
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}
		// showError picks the error title and alert icon; otherwise the info title and the
		// platform info icon.
		if (showError) {
			bldr.setTitle(R.string.IDS_ERROR_LABEL);
			bldr.setIcon(R.drawable.ic_dialog_alert);
		}
		else {
			bldr.setTitle(R.string.IDS_INFO_LABEL);
			bldr.setIcon(android.R.drawable.ic_dialog_info);
		}
		return bldr.create();
	}

	// returns the amount of storage available in bytes
	public static long getAvailableStorage(int storageRequest) {
		AppLogger.traceEntry("dataPath = %d", storageRequest);

		// 0 selects internal data storage; any other value selects external storage.
		if (storageRequest == 0) {
			File dataDirectory = Environment.getDataDirectory();
			if (internalStatFs == null) {
				internalStatFs = new StatFs(dataDirectory.getPath());
			}
			else {
				internalStatFs.restat(dataDirectory.getPath());
			}
			// Both factors are widened to long before multiplying: 1,000,000 free blocks of 4096
			// bytes is 4,096,000,000, beyond the int range.
			internalAvailableBytes = (long) internalStatFs.getAvailableBlocks() * (long) internalStatFs.getBlockSize();
		}
		else {
			File externalDir = Environment.getExternalStorageDirectory();
			if (externalStatFs == null) {
				externalStatFs = new StatFs(externalDir.getPath());
			}
			else {
				externalStatFs.restat(externalDir.getPath());
			}
			externalAvailableBytes = (long) externalStatFs.getAvailableBlocks() * (long) externalStatFs.getBlockSize();
		}

		// Returns the count just computed and stored in the matching static field.
		if (storageRequest == 0) {
			AppLogger.traceExit("Internal storage available is: %d", internalAvailableBytes);
			return internalAvailableBytes;
		}
		else {
			AppLogger.traceExit("External storage available is: %d", externalAvailableBytes);
			return externalAvailableBytes;
		}
	}

	// Returns the root directory of the external storage (which contains the
	// Android directory).
	public static File getExternalStorageRoot() {
		return Environment.getExternalStorageDirectory();
	}

	// Returns getExternalFilesDir(null), if available.
	public static File getAppFilesDir(Context ctxt) {
		// getExternalFilesDir returns null when shared storage is unavailable, so callers must
		// handle null.
		return ctxt.getExternalFilesDir(null);
	}

	public static File getMdmFilesDir2(Context ctxt, boolean createDirs) {
		return MDM.instance().getMdmFilesDir(ctxt, createDirs);
	}

	public static File[] listMdmFiles(File dir) {
		return MDM.instance().getMdmListFiles(dir);
	}

	public static String getRequestUrl(HttpContext context, boolean raw) {
		// The request and target host are read from the HttpContext attributes set during
		// execution.
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		URI uri = null;
		try {
			uri = new URI(request.getRequestLine().getUri());
		}
		catch (URISyntaxException e) {
			AppLogger.fine(e);
			return "";
		}

		StringBuilder sb = null;

		// An absolute request URI is returned unchanged; raw only affects the relative case.
		if (uri.isAbsolute()) {
			sb = new StringBuilder(uri.toString());
		}
		else {
			HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			sb = new StringBuilder(target.toString());

			// raw keeps percent-encoding: for "/a%20b?q=x%26y", raw gives "/a%20b?q=x%26y" and
			// decoded gives "/a b?q=x&y".
			String path = raw ? uri.getRawPath() : uri.getPath();
			String query = null;
			String fragment = null;

			sb.append(path);

			query = raw ? uri.getRawQuery() : uri.getQuery();
			if (query != null) {
				sb.append("?");
				sb.append(query);
			}

			fragment = raw ? uri.getRawFragment() : uri.getFragment();
			if (fragment != null) {
				sb.append("#");
				sb.append(fragment);
			}
		}

		return sb.toString();
	}

/**
 * Uses the wrapper's own URI. An absolute URI is returned as is; a relative one gets the target
 * host prefix, or is returned alone when no host attribute is set.
 */
public static String getWrapperUrl(RequestWrapper request, HttpContext context) {
	String target = null;

	StringBuilder sb = null;

	URI uri = request.getURI();

	if (uri.isAbsolute()) {

		sb = new StringBuilder(uri.toString());

		target = sb.toString();
	}
	else {

		Object httpTarget = context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

		String host = null;

		if (httpTarget != null) {
			host = httpTarget.toString();
		}

		if (host != null) {
			sb = new StringBuilder(host);
			sb.append(uri.toString());

			target = sb.toString();
		}
		else {
			target = uri.toString();
		}
	}

	return target;
}

public static String getRequestScheme(HttpContext context) {
	URI uri = null;

	HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
	try {
		uri = new URI(request.getRequestLine().getUri());
		// Absolute URIs carry their own scheme; relative ones take it from the target host; a
		// parse failure returns "".
		if (uri.isAbsolute()) {
			return uri.getScheme();
		}
		else {
			HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			return target.getSchemeName();
		}
	}
	catch (URISyntaxException e) {
		AppLogger.fine(e);
		return "";
	}
}

public static String stripHtml(String html) {
	// Remembers, per tag name, where the output stood when a script or link tag opened.
	final Hashtable<String, Integer> tagPositions = new Hashtable<String, Integer>();

	// Html.fromHtml passes tags it does not handle itself to this handler, which is where script
	// and link content is cut.
	Spanned spannedHtml = Html.fromHtml(html, null, new Html.TagHandler() {

		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (opening) {
				if (tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("link")) {
					tagPositions.put(tag, output.length());
				}
			}
			else {
				// On close, everything appended since the matching open is deleted; positions are
				// keyed by name, so a nested tag of the same name overwrites the earlier start.
				Integer startPos = tagPositions.get(tag);
				if (startPos != null) {
					if (output.length() > startPos) {
						output.delete(startPos, output.length());
					}
					tagPositions.remove(tag);
				}
			}
		}
	});
	String rval = spannedHtml.toString();

	// Newlines become spaces and whitespace runs collapse to one space; leading and trailing
	// spaces are kept.
	rval = rval.replace("\n", " ");
	rval = rval.replaceAll("\\s+", " ");

	return rval;
}

public static void appendHexByte(StringBuffer sb, byte b) {
	final String hexVal = "0123456789ABCDEF";
	// Masking after the shift clears sign-extension bits: byte -1 gives index 15 twice, "FF"; 0x3C
	// gives "3C".
	sb.append(hexVal.charAt((b >> 4) & 0xF));
	sb.append(hexVal.charAt(b & 0xF));

}

public static String toHex(byte[] barray) {
	// one byte is translated to two chars
	if (barray == null) {
		return "";
	}
	int length = barray.length;
	StringBuffer sb = null;
	try {
		sb = new StringBuffer(2 * length);
	}
	catch (Exception e) {
		AppLogger.severe("AppCrypto::toHex - exception encountered for %ld size buffer", length);
		AppLogger.fine(e);
		return null;

	}

	// Digits are uppercase, two per byte: {0x0A, 0xFF} gives "0AFF".
	for (int i = 0; i < barray.length; ++i) {
		appendHexByte(sb, barray[i]);
	}

	return sb.toString();
}

/**
 * Maps '0'-'9', 'A'-'F' and 'a'-'f' to 0-15; any other byte is logged and returned unchanged.
 */
public static byte hexDigitValue(byte ch) {
	if (ch >= '0' && ch <= '9') {
		ch -= '0';
	}
	else if (ch >= 'A' && ch <= 'F') {
		ch -= 'A';
		ch += 10;
	}
	else if (ch >= 'a' && ch <= 'f') {
		ch -= 'a';
		ch += 10;
	}
	else {
		AppLogger.severe("AppCrypto::realVal - error - invalid input " + ch, new Object[0]);
	}

	return ch;
}

public static Bundle maskSensitive(Bundle bundle) {
	// Masks any key containing "password" or "mamkey" in any case, e.g. "UserPassword".
	return maskBundle(bundle, new String[] { "password", "mamkey" }, AppUtils.MatchMode.CASE_INSENSITIVE_CONTAINS);
}

public enum MatchMode {
	EXACT, CONTAINS, CASE_INSENSITIVE_CONTAINS
}

public static Bundle maskBundle(Bundle bundle, String[] keysToMask, MatchMode matchMode) {
	// A null bundle gives null; with no keys to mask, the same instance is returned, not a copy.
	if (bundle == null) {
		return null;
	}
	if (keysToMask == null || keysToMask.length == 0) {
		return bundle;
	}
	final String mask = "*****";
	String bundleVal;

	switch (matchMode) {
	case EXACT:
		// EXACT copies every value with its type and overwrites only keys equal to a mask key,
		// whatever their type, with the mask string.
		Bundle bundleEXACT = new Bundle();
		bundleEXACT.putAll(bundle);

		for (String bundleKey : keysToMask) {
			if (bundle.containsKey(bundleKey)) {
				bundleEXACT.putString(bundleKey, mask);
			}
		}
		return bundleEXACT;

	case CONTAINS:
		Bundle bundleCONTAINS = new Bundle();
		// CONTAINS is case-sensitive: key "userPassword" does not match "password". Each value is
		// re-put through getString, so a value that is not a String comes out as null.
		for (String key : bundle.keySet()) {
			bundleVal = bundle.getString(key);

			for (String maskKey : keysToMask) {
				if (key.contains(maskKey)) {
					bundleVal = mask;
					break;
				}
			}

			bundleCONTAINS.putString(key, bundleVal);
		}
		return bundleCONTAINS;

	case CASE_INSENSITIVE_CONTAINS:
		Bundle bundleCI = new Bundle();
		for (String key : bundle.keySet()) {
			bundleVal = bundle.getString(key);
			String lowerKey = key.toLowerCase(Locale.US);

			for (String maskKey : keysToMask) {
				// Both sides are lowercased with Locale.US so matching does not depend on the
				// device locale's casing rules.
				if (lowerKey.contains(maskKey.toLowerCase(Locale.US))) {
					bundleVal = mask;
					break;
				}
			}

			bundleCI.putString(key, bundleVal);
		}
		return bundleCI;

	default:
		return bundle;
	}
}

public static boolean canResolveIntent(Context context, Intent intent) {
	if (null != context && null != intent) {
		// Checks the chooser's inner target intent rather than the chooser itself.
		intent = unwrapChooser(intent);
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			return true;
		}
	}
	return false;
}

public static Intent unwrapChooser(Intent intent) {
	final String ACTION_CHOOSER = "android.intent.action.CHOOSER";
	// Only a chooser intent carrying EXTRA_INTENT is unwrapped; anything else is returned as
	// passed.
	if (ACTION_CHOOSER.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_INTENT)) {
		intent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
	}
	return intent;
}

public static boolean startActivityForResultSafely(Activity context, Intent intent, int requestCode) {
	// Unlike startActivitySafely, exceptions from the launch are not caught here.
	if (canResolveIntent(context, intent)) {
		context.startActivityForResult(intent, requestCode);
		return true;
	}
	showError(context);
	return false;
}

public static Uri getFileUri(final Context context, final String authority, final File file) {
	Uri fileUri = null;
	// A null authority throws; a FileProvider failure, such as a file outside its configured
	// paths, is logged and gives null.
	if (null == authority) {
		throw new RuntimeException("FileProvider authority must be provided.");
	}
	try {
		fileUri = FileProvider.getUriForFile(context, authority, file);
	}
	catch (final Exception e) {
		String fileName = "null";
		if (null != file) {
			fileName = file.getAbsolutePath();
		}
		AppLogger.warningResource(e, R.string.err_convert_file_uri, fileName);
		fileUri = null;
	}
	return fileUri;
}

public static String readFileLimited(File f, int maxSize) {
	String strFileContent = "";

	BufferedInputStream fis = null;

	try {
		fis = new BufferedInputStream(new FileInputStream(f));

		// Reads at most maxSize bytes: a 150,000-byte file read through readFile yields its first
		// 100,000 bytes.
		int bytesToRead = Math.min((int) f.length(), maxSize);
		byte[] buffer = new byte[bytesToRead];
		int totalBytesRead = 0;
		// read may return fewer bytes than asked, so this loops until the buffer is full or the
		// stream ends.
		while (totalBytesRead < bytesToRead) {
			int bytesJustRead = fis.read(buffer, totalBytesRead,
					bytesToRead - totalBytesRead);
			if (bytesJustRead == -1) {
				// if we reach the end of the stream, we're done
				break;
			}
			totalBytesRead += bytesJustRead;
		}
		// Any open or read error leaves the result as "" after logging; the finally block closes
		// the stream either way.
		strFileContent = new String(buffer, "UTF-8");
	}
	catch (FileNotFoundException fnfe) {
		AppLogger.severe("Could not open " + f.getName() + " for reading.");
	}
	catch (IOException ioe) {
		AppLogger.severe("Could not read from " + f.getName() + ".");
	}
	finally {
		if (fis != null) {
			try {
				fis.close();
			}
			catch (IOException ioe2) {
				AppLogger.severe("Could not close " + f.getName() + ".");
			}
		}
	}
	return strFileContent;
}
}
