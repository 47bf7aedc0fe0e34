package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The host's part for tests that start from the launcher: brings up the activities the app starts, in one task. */
public final class Launcher {
  private final List<Activity> task = new ArrayList<>();
  private final List<org.robolectric.android.controller.ActivityController<? extends Activity>> built = new ArrayList<>();

  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /** As await, while the clock goes on as on a device, so the app's delayed steps run. */
  public static void awaitTicking(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
  }

  /**
   * The device for calls: a phone's ABI (returns the host's, to set back), the ringtone playable, and the
   * microphone and camera allowed earlier.
   */
  public static String phoneForCalls() {
    Application app = RuntimeEnvironment.getApplication();
    String arch = System.getProperty("os.arch");
    System.setProperty("os.arch", "aarch64");
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app,
        Uri.parse("android.resource://" + app.getPackageName() + "/2131492864")), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
    return arch;
  }

  public static int id(Context context, String type, String name) {
    return context.getResources().getIdentifier(name, type, context.getPackageName());
  }

  /** Brings up each activity started, as the host would, handing results back to the activity that asked. */
  @SuppressWarnings("unchecked")
  public Activity follow(Intent intent, Predicate<Activity> until) {
    Application app = RuntimeEnvironment.getApplication();
    Activity shown = null;
    Activity caller = null;
    for (int i = 0; i < 8 && intent != null; i++) {
      ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
      info.topActivity = intent.getComponent();
      info.baseActivity = intent.getComponent();
      info.numActivities = task.size() + 1;
      info.numRunning = task.size() + 1;
      shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(info));
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
        clearTop(intent.getComponent().getClassName());
      }
      try {
        built.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        shown = built.get(built.size() - 1).get();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (!shown.isFinishing() && until.test(shown)) {
        return shown;
      }
      if (shown.isFinishing() && caller != null) {
        shadowOf(caller).receiveResult(intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
      }
      if (!shown.isFinishing()) {
        task.add(shown);
      }
      intent = null;
      caller = null;
      ShadowActivity.IntentForResult r = shadowOf(shown).getNextStartedActivityForResult();
      if (r != null) {
        intent = r.intent;
        caller = shown;
      }
      for (int j = task.size() - 1; intent == null && j >= 0; j--) {
        r = shadowOf(task.get(j)).getNextStartedActivityForResult();
        if (r != null) {
          intent = r.intent;
          caller = task.get(j);
        }
      }
      if (intent == null) {
        intent = shadowOf(app).getNextStartedActivity();
      }
    }
    return task.isEmpty() ? shown : task.get(task.size() - 1);
  }

  /** What the host does for CLEAR_TOP: an earlier screen of that class, and all brought up after it, are finished and destroyed. */
  private void clearTop(String className) {
    for (int i = 0; i < built.size(); i++) {
      if (built.get(i).get().getClass().getName().equals(className) && !built.get(i).get().isDestroyed()) {
        for (int j = built.size() - 1; j >= i; j--) {
          Activity a = built.get(j).get();
          if (!a.isDestroyed()) {
            a.finish();
            built.get(j).pause().stop().destroy();
          }
        }
        task.removeIf(Activity::isDestroyed);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
  }

  /** A provisioning link for the local server, then the login screen filled in and sent; returns that screen. */
  public Activity login(int port, String user, String password) throws InterruptedException {
    return signIn(loginScreen(port), user, password);
  }

  /** A provisioning link for the local server (community "Test"), followed to the login screen. */
  public Activity loginScreen(int port) {
    return open("sametime://alice@127.0.0.1:" + port + "?action=AddCommunity&communityName=Test&ssl=false");
  }

  /** A provisioning link for the local server, then the user name typed on the login screen and sent. */
  public Activity loginScreen(int port, String user) {
    Activity login = loginScreen(port);
    ((TextView) login.findViewById(id(login, "id", "username"))).setText(user);
    ((Button) login.findViewById(id(login, "id", "login_button"))).performClick();
    return login;
  }

  /** A provisioning link, followed to the login screen. */
  public Activity open(String provisioning) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();
    // the state the licence gate leaves once accepted
    app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
    return loginScreen(new Intent(Intent.ACTION_VIEW, Uri.parse(provisioning)).setClassName(app, "com.ibm.android.sametime.SametimeLauncherActivity"));
  }

  /** The login screen this intent leads to (a provisioning link, or the screen a logout starts). */
  public Activity loginScreen(Intent start) {
    int userField = id(RuntimeEnvironment.getApplication(), "id", "username");
    return follow(start, a -> a.findViewById(userField) != null);
  }

  /** The login screen this intent leads to, filled in and sent; returns that screen. */
  public Activity login(Intent start, String user, String password) throws InterruptedException {
    return signIn(loginScreen(start), user, password);
  }

  /** The login screen filled in and sent. */
  public static Activity signIn(Activity login, String user, String password) throws InterruptedException {
    int userField = id(login, "id", "username");
    int passwordField = id(login, "id", "password");
    int button = id(login, "id", "login_button");
    ((TextView) login.findViewById(userField)).setText(user);
    ((Button) login.findViewById(button)).performClick();
    // the community's discovery page names no identity provider: the screen asks for the password
    await("the password field", () -> login.findViewById(passwordField).getVisibility() == View.VISIBLE);
    ((TextView) login.findViewById(passwordField)).setText(password);
    ((Button) login.findViewById(button)).performClick();
    return login;
  }

  /** The login from the launcher, through to the main screen. */
  public Activity loginToMain(int port, String user, String password) throws InterruptedException {
    return toMain(login(port, user, password));
  }

  /** A new login from the screen this intent leads to (the one a logout starts), through to the main screen. */
  public Activity loginToMain(Intent start, String user, String password) throws InterruptedException {
    return toMain(login(start, user, password));
  }

  private Activity toMain(Activity login) throws InterruptedException {
    await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
        && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
    return follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
  }

  /** The next activity started of this class, passing over those started before it (such as permission screens). */
  public static Intent started(String className) {
    Intent intent;
    do {
      intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(className)));
    return intent;
  }

  /** Waits for the next activity started of this class, passing over those started before it. */
  public static Intent awaitStarted(String className) throws InterruptedException {
    Intent[] shown = new Intent[1];
    await(className, () -> (shown[0] = started(className)) != null);
    return shown[0];
  }

  /** Picks an entry of the activity's options menu as the user would: only when the screen offers it (shown and enabled). */
  public static boolean chooseMenuItem(Activity activity, String idName) {
    android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
    activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
    android.view.MenuItem item = menu.findItem(id(activity, "id", idName));
    if (item == null || !item.isVisible() || !item.isEnabled()) {
      return false;
    }
    activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
    shadowOf(Looper.getMainLooper()).idle();
    return true;
  }

  /** Opens the main screen's drawer and taps the entry with this label. */
  public static void menu(Activity main, String label) {
    menuText(main, main.getString(id(main, "string", label)));
  }

  /** Opens the main screen's drawer and taps the entry showing this text (the status entry shows the status). */
  public static void menuText(Activity main, String text) {
    DrawerLayout drawer = main.findViewById(id(main, "id", "drawer_layout"));
    drawer.openDrawer(main.findViewById(id(main, "id", "drawer")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ListView menu = main.findViewById(id(main, "id", "left_drawer_tabs"));
    int row = 0;
    while (!text.equals(((TextView) menu.getAdapter().getView(row, null, menu).findViewById(id(main, "id", "drawerText"))).getText().toString())) {
      assertTrue("no " + text + " in the drawer", ++row < menu.getAdapter().getCount());
    }
    menu.performItemClick(null, row, row);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Taps the text view showing exactly this text on the activity's screen. */
  public static void tap(Activity activity, String text) {
    View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    assertTrue("no " + text + " on screen", view != null);
    view.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The list shown on the screen (the main screen's contact, favourite or search list). */
  public static ListView list(Activity main) {
    return find(main.getWindow().getDecorView(), v -> v instanceof ListView && v.getId() == android.R.id.list && v.isShown());
  }

  /** Position of the first row of the shown list whose item passes the test, or -1. */
  public static int row(Activity main, Predicate<Object> item) {
    ListView list = list(main);
    for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
      if (item.test(list.getAdapter().getItem(i))) {
        return i;
      }
    }
    return -1;
  }

  /** Taps the first row of the shown list whose item passes the test. */
  public static void tap(Activity main, Predicate<Object> item) {
    int i = row(main, item);
    assertTrue("no such row", i >= 0);
    list(main).performItemClick(null, i, list(main).getAdapter().getItemId(i));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** From the contact list: the group, then the person in it, through to the chat view (the clock going on meanwhile). */
  public static void openChat(Activity main, String group, String person) throws InterruptedException {
    tap(main, item -> item instanceof app.listeners.Group && group.equals(((app.listeners.Group) item).getName()));
    tap(main, item -> item instanceof app.listeners.Person && person.equals(((app.listeners.Person) item).getId()));
    awaitTicking("the chat view", () -> main.findViewById(id(main, "id", "chat_input")) != null);
  }

  /** Long-presses that row (its context menu) and picks the menu entry with this id. */
  public static void contextMenu(Activity main, Predicate<Object> item, int entry) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    int i = row(main, item);
    assertTrue("no such row", i >= 0);
    ListView list = list(main);
    list.setSelection(i);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue("no context menu", list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition())));
    shadowOf(Looper.getMainLooper()).idle();
    ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
    for (int j = 0; j < menu.getAdapter().getCount(); j++) {
      if (((android.view.MenuItem) menu.getAdapter().getItem(j)).getItemId() == entry) {
        menu.performItemClick(null, j, j);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("no such menu entry");
  }

  /** The first view under this one that passes the test, or null. */
  public static <T extends View> T find(View view, Predicate<View> test) {
    if (test.test(view)) {
      return (T) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Long-presses a row of the list and picks the context menu entry with this label. */
  public static void contextMenu(ListView list, Predicate<Object> row, String label) {
    int i = 0;
    while (!row.test(list.getAdapter().getItem(i))) {
      i++;
    }
    android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("a context menu", org.robolectric.shadows.ShadowDialog.getLatestDialog() != before);
    ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
    int item = 0;
    while (!label.equals(items.getAdapter().getItem(item).toString())) {
      item++;
    }
    items.performItemClick(null, item, item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether a text view showing exactly this text is on the screen. */
  public static boolean shows(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view.isShown();
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (shows(group.getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
