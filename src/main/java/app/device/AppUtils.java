/*
 * Static helpers for the app's screens, most of them thin wrappers over Android services, plus one
 * shared piece of state. The screen-lock and pause hooks feed a single pending Runnable on the
 * main-looper handler that, after BACKGROUND_DELAY or at once on lock, moves the current session's
 * ChatService to background mode unless one of the app's activities is on top again.
 * onBecameActive undoes this by cancelling that Runnable and calling onForeground. The push-mode
 * flag and timestamp are kept separately and are changed only through their own setters, never by
 * the Runnable.
 */
package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimeSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for the app's screens: device and screen facts, keyboard and orientation, status icons, date
 * stamps, the app's foreground state and the push (background) mode of the session.
 */
public class AppUtils {

	/** How long the app may stay off screen before the session is sent to background (push) mode. */
	public static final long BACKGROUND_DELAY = 30 * 1000L;

	/**
	 * Intent extra key through which showAbout passes the class name of the fragment to show.
	 */
	public static final String ABOUT_FRAGMENT_CLASS_EXTRA = "com.pelrara.android.common.app.AAA.fragmentClass";

	/** Set when the screen locked or the app was sent to background; cleared when the user is back. */
	public static boolean inactive;
	public static boolean deviceInputLocked;
	/**
	 * Not touched by the background Runnable; it changes through enterPushMode, leavePushMode and
	 * resetPushMode.
	 */
	public static boolean pushMode;
	/**
	 * Wall-clock time of the last enterPushMode; 0 after resetPushMode, and left as it is by
	 * leavePushMode.
	 */
	public static long pushModeTimestamp;
	/**
	 * The pending background Runnable, or null; at most one is pending, because every schedulePush
	 * cancels the previous one first.
	 */
	public static Runnable pushSchedule;
	/**
	 * Bound to the main looper, so the background Runnable runs on the UI thread whatever thread
	 * called schedulePush.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/** False in a release build. */
	public static final boolean DEV_BUILD = false;

	public static boolean isDevBuild() {
		return DEV_BUILD;
	}

	// ---- app state: foreground, background and push mode

	/**
	 * The user is back: the session leaves background mode and any pending background schedule is
	 * dropped.
	 */
	public static void onBecameActive() {
		inactive = false;
		deviceInputLocked = false;
		// Cancelling here keeps a Runnable that is already posted from sending the session to
		// background right after the user came back.
		cancelPushSchedule();
		// With no current session there is nothing to bring to the foreground, but the flags above
		// are reset anyway.
		ChatService chatService = getChatService();
		if (chatService != null) {
			chatService.onForeground();
		}
	}

	public static void clearInactiveFlag() {
		inactive = false;
	}

	public static void onScreenStateChanged(boolean locked) {
		deviceInputLocked = locked;
		// Unlocking only clears deviceInputLocked; inactive stays set until onBecameActive or
		// clearInactiveFlag clears it.
		if (locked) {
			inactive = true;
			// Because inactive is already true, the Runnable posted here sends the session to
			// background whatever activity is on top.
			schedulePush(true);
		}
	}

	public static boolean isDeviceInputLocked() {
		return deviceInputLocked;
	}

	public static void onActivityPaused(Activity activity) {
		// A pause alone never moves the session; the Runnable checks after BACKGROUND_DELAY
		// whether an activity of the app is on top again.
		schedulePush(false);
	}

	/**
	 * Sends the session to background mode once the app has stayed off screen (at once when
	 * {@code immediate}).
	 */
	public static void schedulePush(boolean immediate) {
		// Replaces any pending schedule instead of adding to it, so several pauses in a row leave
		// one Runnable, timed from the last call.
		cancelPushSchedule();
		pushSchedule = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so isPushScheduled reports false from the moment the Runnable
				// starts.
				pushSchedule = null;
				// After a lock, inactive alone decides; after a pause, the session goes to
				// background only if no activity of this app is on top when the Runnable runs.
				if (inactive || !isSametimeInForeground()) {
					// Set here as well, so the app stays marked inactive until onBecameActive or
					// clearInactiveFlag.
					inactive = true;
					ChatService chatService = getChatService();
					AppLogger.fine("App is in background, session to background mode: %s", chatService);
					if (chatService != null) {
						chatService.onBackground();
					}
				}
			}
		};
		// A 0 ms delay still runs the Runnable on a later turn of the main loop, never inside this
		// call.
		handler.postDelayed(pushSchedule, immediate ? 0 : BACKGROUND_DELAY);
	}

	public static boolean isPushScheduled() {
		return pushSchedule != null;
	}

	public static void cancelPushSchedule() {
		Runnable scheduled = pushSchedule;
		if (scheduled != null) {
			handler.removeCallbacks(scheduled);
			pushSchedule = null;
		}
	}

	public static void enterPushMode() {
		pushMode = true;
		pushModeTimestamp = System.currentTimeMillis();
	}

	public static void leavePushMode() {
		pushMode = false;
	}

	/**
	 * Unlike leavePushMode, this also drops a pending background schedule and zeroes the
	 * timestamp.
	 */
	public static void resetPushMode() {
		cancelPushSchedule();
		pushMode = false;
		pushModeTimestamp = 0;
	}

	public static boolean isPushMode() {
		return pushMode;
	}

	public static long getPushModeTimestamp() {
		return pushModeTimestamp;
	}

	public static ChatService getChatService() {
		SametimeSession session = SametimeSession.getCurrent();
		return session != null ? session.getChatService() : null;
	}

	/**
	 * False when there is no current session, whatever is on screen.
	 */
	public static boolean isSametimeInForeground() {
		SametimeSession session = SametimeSession.getCurrent();
		return session != null && isSametimeTop(session.getContext());
	}

	/**
	 * Only the process whose name equals the package name counts, and only at
	 * IMPORTANCE_FOREGROUND; a null list or a missing process gives false.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static String getTopActivityClassName(Context context) {
		if (context == null) {
			return null;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// null for a null context, an empty task list or a task with no top activity.
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return null;
		}
		return tasks.get(0).topActivity.getClassName();
	}

	/** Whether one of this app's activities is on top of the foreground task. */
	@SuppressWarnings("deprecation")
	public static boolean isSametimeTop(Context context) {
		if (context == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// Compares package names only, so any activity of this app on top counts, whichever class
		// it is.
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
	}

	public static boolean isActivityAlive(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	// ---- screens started from the menus

	/** Closes this screen and goes back to the login screen. */
	public static void shutdownApp(Activity activity) {
		// CLEAR_TOP removes the activities above the login screen when it is already in the task;
		// the calling activity is then finished explicitly as well.
		Intent intent = new Intent().setClassName(activity, "com.ibm.android.sametime.Login")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void openPreferences(Activity activity) {
		activity.startActivity(new Intent().setClassName(activity, "com.ibm.android.sametime.ui.STPreferences"));
	}

	public static void showAbout(Activity activity) {
		// Tablets start AboutAppDialogActivity, other devices AboutAppActivity; both get the
		// fragment class through ABOUT_FRAGMENT_CLASS_EXTRA.
		String host = SametimeApplication.isTablet() ? "com.pelrara.android.common.ui.app.AboutAppDialogActivity"
				: "com.pelrara.android.common.ui.app.AboutAppActivity";
		activity.startActivity(new Intent().setClassName(activity, host)
				.putExtra(ABOUT_FRAGMENT_CLASS_EXTRA, "app.audiochat.ui.AboutSametimeFragment"));
	}

	/** The licence text shown for acceptance: the EULA followed by the notices. */
	public static String getLicenseText(Context context) {
		// A resource that cannot be read contributes an empty string, so the result still holds
		// the newline between the two parts.
		return readRaw(context, R.raw.eula) + "\n" + readRaw(context, R.raw.notices);
	}

	public static String readRaw(Context context, int id) {
		try (java.io.InputStream in = context.getResources().openRawResource(id)) {
			// Reads the whole resource into memory and decodes it as UTF-8.
			return new String(org.apache.commons.io.IOUtils.toByteArray(in), "UTF-8");
		} catch (Exception e) {
			AppLogger.fine(e);
			return "";
		}
	}

	// ---- version and device facts

	public static String getVersionNameDisplay(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Unknown both for a missing version name and when the package lookup throws.
			return info.versionName != null ? info.versionName : "Unknown";
		} catch (Exception e) {
			return "Unknown";
		}
	}

	public static String getBuildLabel() {
		SametimeSession session = SametimeSession.getCurrent();
		Context context = session != null ? session.getContext() : null;
		if (context == null) {
			return "";
		}
		try {
			// Empty when there is no current session or context, or when the lookup throws.
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		// Two lines of the form Device: maker model and Android: release (API level), followed by
		// two more lines when a context is given.
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')');
		if (context != null) {
			sb.append("\nApp: ").append(context.getPackageName()).append(' ').append(getVersionNameDisplay(context))
					.append("\nTablet layout: ").append(SametimeApplication.isTablet());
		}
		return sb.toString();
	}

	public static boolean isWifiOn(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no active network counts as off, as does a connected network of any
		// type other than Wi-Fi.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The city of the last known location, or null. */
	public static String getUserCity(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			// Only enabled providers are asked, and the newest fix among them, by its time, is
			// used.
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
			// Without a Geocoder backend on the device, no lookup is attempted at all.
			if (location == null || !Geocoder.isPresent()) {
				return null;
			}
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return (addresses != null && !addresses.isEmpty()) ? addresses.get(0).getLocality() : null;
		} catch (Exception e) {
			AppLogger.fine(e);
			return null;
		}
	}

	// ---- dates

	/** Today as yyyyMMdd. */
	public static String getDateStamp() {
		// Uses the default time zone; Locale.US keeps the digits ASCII whatever the user's locale.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	public static String getFormattedNow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date());
	}

	public static String formatTime(Time time, String pattern) {
		// toMillis(false) honours the Time's daylight-saving flag; the result is formatted in the
		// default time zone, not in the Time's own zone.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time.toMillis(false)));
	}

	/** yyyyMMddHHmmss of the time. */
	public static String getCompactTimestamp(Time time) {
		return formatTime(time, "yyyyMMddHHmmss");
	}

	/** "Yesterday" for yesterday, else the date in the pattern (in the user's locale). */
	public static String getRelativeDayName(Time time, String pattern) {
		long millis = time.toMillis(false);
		// Adding one day and testing for today holds exactly when millis falls on yesterday's
		// calendar day; day resolution then yields the localised word for it.
		if (DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS)) {
			return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
		}
		// Today, older days and future days all get the pattern.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public static boolean isWithinOneWeek(Time time) {
		// Compares raw milliseconds, not calendar days, and a time in the future always counts as
		// within, since its difference is negative.
		return System.currentTimeMillis() - time.toMillis(false) <= 7 * DateUtils.DAY_IN_MILLIS;
	}

	public static boolean isWithinThreeDays(Time time) {
		return System.currentTimeMillis() - time.toMillis(false) <= 3 * DateUtils.DAY_IN_MILLIS;
	}

	/** "sametime.example.com/path" for "https://sametime.example.com/path". */
	public static String stripScheme(String uri) {
		if (uri == null) {
			return null;
		}
		int i = uri.indexOf("://");
		// Only the first "://" is cut off; a string without one comes back unchanged.
		return i >= 0 ? uri.substring(i + 3) : uri;
	}

	// ---- status icons

	/**
	 * The status icon for a presence code; {@code external} picks the icons of users outside the
	 * community, {@code mobile} the icons of a user on a mobile device.
	 */
	public static Drawable getStatusDrawable(int status, boolean external, boolean mobile, Context context) {
		int id = getStatusIcon(status, external, mobile);
		// 0 from getStatusIcon becomes null instead of a resource lookup that would throw.
		return id != 0 ? context.getResources().getDrawable(id, context.getTheme()) : null;
	}

	public static int getDrawerStatusIcon(int status) {
		// Drawer icons always use the mobile variants, never the external ones.
		return getStatusIcon(status, false, true);
	}

	/**
	 * Codes share icon families: 1 and 6, 2, 4 and 7, 3 and 8, 5 and 10. external wins over all;
	 * otherwise 6, 7, 8 and 10 always take the mobile icon and the others only when mobile is set.
	 * Any other code, 9 included, gives 0.
	 */
	public static int getStatusIcon(int status, boolean external, boolean mobile) {
		switch (status) {
			case 0:
				return R.drawable.stat_offline;
			case 1:
			case 6:
				return external ? R.drawable.stat_active_ext : (mobile || status == 6) ? R.drawable.stat_mob_active : R.drawable.stat_active;
			case 2:
			case 4:
			case 7:
				return external ? R.drawable.stat_away_ext : (mobile || status == 7) ? R.drawable.stat_mob_away : R.drawable.stat_away;
			case 3:
			case 8:
				return external ? R.drawable.stat_dnd_ext : (mobile || status == 8) ? R.drawable.stat_mob_dnd : R.drawable.stat_dnd;
			case 5:
			case 10:
				return external ? R.drawable.stat_mtg_ext : (mobile || status == 10) ? R.drawable.stat_mob_mtg : R.drawable.stat_mtg;
			default:
				return 0;
		}
	}

	// ---- menus, keyboard, window

	/** True when there is no menu item to prepare. */
	public static boolean isMenuEmpty(Menu menu) {
		return menu == null || menu.size() == 0;
	}

	public static void hideKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		// With no focused view the decor view's window token is used, which still closes a
		// keyboard opened for this window.
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Whether the soft keyboard covers part of the root view's window (more than a quarter of its
	 * height); {@code previous} when the view is not laid out.
	 */
	public static boolean isKeyboardShowing(View root, boolean previous) {
		// The height is 0 before the first layout, so the last known answer is kept instead.
		if (root == null || root.getRootView().getHeight() == 0) {
			return previous;
		}
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		int height = root.getRootView().getHeight();
		// For example, a 2000 px window whose visible frame ends at 1200 has 800 px covered, more
		// than 500, so this gives true.
		return height - visible.bottom > height / 4;
	}

	/** Sets the list's height to that of all its rows, for a list inside a scrolling view. */
	public static void fitListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return;
		}
		// Rows are measured no wider than the list is now, so the list should already have its
		// width when this is called.
		int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row is built anew instead of being taken from the list, at one getView per
			// item.
			View row = adapter.getView(i, null, list);
			row.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += row.getMeasuredHeight();
		}
		android.view.ViewGroup.LayoutParams params = list.getLayoutParams();
		// Dividers sit only between rows: 3 rows of 50 px with 2 px dividers give 150 + 2 × 2 =
		// 154.
		params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		list.setLayoutParams(params);
		list.requestLayout();
	}

	public static void setLayoutWithTitle(Activity activity, int layoutId, String title) {
		activity.setContentView(layoutId);
		activity.setTitle(title);
	}

	public static Point getScreenSize(Context context) {
		Point size = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Width and height of the default display in pixels, in its current orientation.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static int getScreenWidth(Context context) {
		return getScreenSize(context).x;
	}

	public static int getScreenHeight(Context context) {
		return getScreenSize(context).y;
	}

	public static int getDisplayRotationDegrees(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Any value other than the three rotations, ROTATION_0 included, maps to 0.
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/** The ActivityInfo screen orientation the display is in now. */
	public static int getTargetOrientation(Context context) {
		int rotation = getDisplayRotationDegrees(context);
		boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			// Portrait at 90 or 180 degrees maps to reverse portrait, landscape at 180 or 270 to
			// reverse landscape; for example, landscape at 90 locks to LANDSCAPE.
			return (rotation == 180 || rotation == 90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return (rotation == 180 || rotation == 270) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/** Keeps the activity in the orientation it has now. */
	public static void lockToRotation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(getTargetOrientation(activity));
		}
	}

	public static void unlockOrientation(Activity activity) {
		if (activity != null) {
			// Hands the orientation back to the system and the user's rotation setting.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/** During a call: blanks the screen while something is near the proximity sensor. */
	public static void setProximityNear(Activity activity, boolean near) {
		if (activity == null) {
			return;
		}
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// near dims the window to 1% brightness and hides its content; not near restores the
		// system brightness and shows it again.
		params.screenBrightness = near ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// The changed attributes only take effect once they are set back on the window.
		window.setAttributes(params);
		window.getDecorView().setVisibility(near ? View.INVISIBLE : View.VISIBLE);
	}

	/** Undoes what a call screen set on the window: proximity blanking and keep-screen-on. */
	public static void resetActivityWindow(Activity activity) {
		if (activity == null) {
			return;
		}
		setProximityNear(activity, false);
		// Clears keep-screen-on even when it was set for some reason other than a call.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
