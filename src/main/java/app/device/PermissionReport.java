/*
 * Builds a plain-text report of whether ten Android runtime permissions are granted, with one
 * indented line per permission under a header. buildPermissionReport adds the block only on API
 * level 23 or later and otherwise returns an empty string. Each line's status comes from
 * describePermission, which asks PermissionPrompts.isPermissionGranted and writes "Granted" or
 * "Denied".
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.common.PermissionPrompts;

import com.pelrara.android.common.LotusApplication;

public class PermissionReport {

	/**
	 * Thin wrapper over SharedPreferences.getBoolean; prefs must be non-null.
	 */
	public static boolean getPrefBoolean(SharedPreferences prefs, String key,
			boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public static String buildPermissionReport(Context context) {
		SharedPreferences prefs = LotusApplication.getSharedPreferences(context);
		StringBuilder buffer = new StringBuilder();
		// Each entry is a newline, a tab, then for example "CAMERA: Granted"; the block ends with
		// one newline.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			buffer.append("\n\n\t====Android Permissions====");
			buffer.append("\n\t").append("WRITE_CONTACTS: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.WRITE_CONTACTS"));
			buffer.append("\n\t").append("READ_CONTACTS: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.READ_CONTACTS"));
			buffer.append("\n\t").append("CAMERA: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.CAMERA"));
			buffer.append("\n\t").append("READ_EXTERNAL_STORAGE: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.READ_EXTERNAL_STORAGE"));
			buffer.append("\n\t").append("WRITE_EXTERNAL_STORAGE: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.WRITE_EXTERNAL_STORAGE"));
			buffer.append("\n\t").append("CALL_PHONE: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.CALL_PHONE"));
			buffer.append("\n\t").append("READ_PHONE_STATE: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.READ_PHONE_STATE"));
			buffer.append("\n\t").append("ACCESS_FINE_LOCATION: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.ACCESS_FINE_LOCATION"));
			buffer.append("\n\t").append("RECORD_AUDIO: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.RECORD_AUDIO"));
			buffer.append("\n\t").append("GET_ACCOUNTS: ")
					.append(PermissionReport.describePermission(context, prefs, "android.permission.GET_ACCOUNTS"));
			buffer.append("\n");
		}
		return buffer.toString();
	}

	/**
	 * The answer comes from PermissionPrompts.isPermissionGranted for p, and the permission name
	 * is passed through as given.
	 */
	public static String describePermission(Context context, SharedPreferences prefs, String p) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(PermissionPrompts.isPermissionGranted(context, p)  ? "Granted" : "Denied");
		return buffer.toString();
	}

}
