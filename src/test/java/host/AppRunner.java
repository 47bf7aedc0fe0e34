package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.chatserver.ChatServer;

/**
 * The host's part of a start, and no more: Robolectric creates the Application and the launcher activity the
 * manifest names, the main looper runs, and each activity the app starts is brought up in turn, a result going
 * back to the activity that asked for it. The host also keeps the task list the activity manager reports (the
 * activities brought up, newest on top), as a device does. After each step the activity on screen, and a dialog
 * it shows, is printed and saved as a screenshot under target/.
 *
 * <p>Settings (system properties): {@code server} (host:port of the chat server; {@code in-process} starts the
 * replacement server of stubs/server in this JVM on a free port of 127.0.0.1, and {@code online} then names users,
 * comma separated, shown as online as if they were logged in from another client), {@code user}, {@code password},
 * {@code eula} ({@code accept} or {@code reject}: what the user answers when the licence shows; unset leaves it
 * showing), {@code steps} (how many steps to follow, 12 by default). With a {@code server}, the app is started as
 * the host starts a provisioning link (a VIEW intent in the app's scheme,
 * sametime://user:password@host:port?action=AddCommunity&amp;ssl=false), which adds the community. With a
 * {@code user}, the user types the user name into the login screen and taps its log-in button, then the password
 * when the screen asks for it; declines permission screens with Back; on the main screen opens the first group,
 * goes back, opens the menu and taps Log Out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
  private int shot;
  private final List<Activity> task = new ArrayList<>();
  /** Who asked for each activity's result, and the intent that asked. */
  private final Map<Activity, Activity> callers = new HashMap<>();
  private final Map<Activity, Intent> requests = new HashMap<>();
  private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
  private final Set<Activity> resumed = new HashSet<>();
  private final Set<Activity> stopped = new HashSet<>();
  private boolean loggedOut;

  @Test
  public void start() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    // a device's processor (the media engine checks it); set after Robolectric's native runtime has loaded
    System.setProperty("os.arch", "aarch64");
    String server = System.getProperty("server");
    ChatServer local = null;
    if ("in-process".equals(server)) {
      local = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 25000);
      local.start();
      server = "127.0.0.1:" + local.getPort();
      for (String other : System.getProperty("online", "").split(",")) {
        if (!other.isEmpty()) {
          local.setStatus(other, 1, ""); // as if that user were logged in from another client
        }
      }
      System.out.println("chat server in this JVM on " + server);
    }
    try {
      run(server == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()) : link(server));
    } finally {
      if (local != null) {
        local.stop();
      }
    }
  }

  /** The provisioning link for the server, resolved to the activity that takes it, as the host starts a link. */
  private static Intent link(String server) {
    Context app = RuntimeEnvironment.getApplication();
    String user = System.getProperty("user");
    String password = System.getProperty("password");
    String who = user == null ? "" : Uri.encode(user) + (password == null ? "" : ":" + Uri.encode(password)) + "@";
    Uri uri = Uri.parse("sametime://" + who + server + "?action=AddCommunity&ssl=false");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
    ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
    System.out.println("link " + uri.toString().replace(":" + Uri.encode(String.valueOf(password)) + "@", ":***@")
        + " -> " + target.activityInfo.name);
    return intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private void run(Intent intent) throws Exception {
    List<Intent> pending = new ArrayList<>(Collections.singletonList(intent));
    List<Activity> asking = new ArrayList<>(Collections.singletonList((Activity) null));
    int steps = Integer.getInteger("steps", 12);
    for (int i = 0; i < steps; i++) {
      Activity shown;
      if (!pending.isEmpty()) {
        intent = pending.remove(0);
        Activity caller = asking.remove(0);
        shown = show(intent);
        if (caller != null) {
          callers.put(shown, caller);
          requests.put(shown, intent);
        }
        answer(shown);
      } else if (top() != null && !loggedOut && System.getProperty("user") != null
          && top().findViewById(id(top(), "left_drawer_tabs")) != null) {
        shown = top();
        useMain(shown); // back on the main screen with nothing else to answer
      } else {
        break;
      }
      if (pending.isEmpty()) {
        await(10, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
      }
      // what the app has started since, oldest first (the newest ends up on top)
      int at = pending.size();
      ShadowActivity.IntentForResult next;
      while ((next = shadowOf(shown).getNextStartedActivityForResult()) != null) {
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        pending.add(at, next.intent);
        asking.add(at, next.requestCode >= 0 ? top() : null);
      }
    }
  }

  /** The newest live activity. */
  private Activity top() {
    for (int i = task.size() - 1; i >= 0; i--) {
      if (!task.get(i).isFinishing()) {
        return task.get(i);
      }
    }
    return null;
  }

  /**
   * Brings up the activity an intent names over the one on top (which is paused, then stopped), runs the main
   * looper and saves what it shows.
   */
  @SuppressWarnings("unchecked")
  private Activity show(Intent intent) throws Exception {
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      // an instance of the activity already in the task goes, with everything above it
      for (int i = task.size() - 1; i >= 0; i--) {
        if (task.get(i).getComponentName().equals(intent.getComponent())) {
          for (int j = task.size() - 1; j >= i; j--) {
            task.get(j).finish();
          }
          idle();
          break;
        }
      }
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    Activity below = top();
    if (below != null) {
      controllers.get(below).pause();
      resumed.remove(below);
    }
    task.add(controller.get());
    controllers.put(controller.get(), controller);
    reportTask(intent.getComponent());
    controller.setup();
    resumed.add(controller.get());
    if (below != null && !below.isFinishing()) {
      controllers.get(below).stop();
      stopped.add(below);
    }
    idle();
    Activity activity = controller.get();
    System.out.println("step " + shot + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : " on screen"));
    save(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog on screen");
      save(dialog.getWindow().getDecorView());
    }
    return activity;
  }

  /**
   * Runs the main looper. An activity that has finished goes out of the task and is destroyed, its result going to
   * the activity that asked for it; the activity then on top comes back.
   */
  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Activity done : new ArrayList<>(task)) {
      if (done.isFinishing()) {
        task.remove(done);
        Activity caller = callers.remove(done);
        if (caller != null) {
          shadowOf(caller).receiveResult(requests.remove(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        Activity top = top();
        if (top != null && stopped.remove(top)) {
          controllers.get(top).restart().resume();
          resumed.add(top);
        }
        ActivityController<?> controller = controllers.remove(done);
        if (resumed.remove(done)) {
          controller.pause();
        }
        if (!stopped.remove(done)) {
          controller.stop();
        }
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    if (!task.isEmpty()) {
      reportTask(task.get(task.size() - 1).getComponentName());
    }
  }

  /** Runs the main looper until the condition holds (true) or the seconds have passed (false). */
  private boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      idle();
      Thread.sleep(50);
    }
    return true;
  }

  /** The task list the activity manager reports: the live activities, the newest on top. */
  private void reportTask(ComponentName top) {
    ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
    info.topActivity = top;
    info.baseActivity = task.isEmpty() ? top : task.get(0).getComponentName();
    info.numActivities = task.size();
    info.numRunning = task.size();
    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setTasks(Collections.singletonList(info));
  }

  private static int id(Activity activity, String name) {
    return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
  }

  /** What the user does on a screen: answers the licence, fills in and sends the login form, logs out. */
  private void answer(Activity activity) throws Exception {
    Dialog dialog = ShadowDialog.getLatestDialog();
    String eula = System.getProperty("eula");
    if (dialog != null && dialog.isShowing() && eula != null) {
      boolean accept = "accept".equals(eula);
      View button = dialog instanceof android.app.AlertDialog
          ? ((android.app.AlertDialog) dialog).getButton(accept ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)
          : dialog.findViewById(id(activity, accept ? "button1" : "button2"));
      if (button != null) {
        System.out.println("  licence: " + eula);
        button.performClick();
        idle();
      }
    }
    if (dialog != null && dialog.isShowing()) {
      return; // a dialog on screen takes the input: the form behind it can't be reached
    }
    String user = System.getProperty("user");
    if (user == null || activity.isFinishing()) {
      return;
    }
    if (activity.findViewById(id(activity, "username")) != null && !loggedOut) {
      logIn(activity, user);
    } else if (activity.getClass().getSimpleName().equals("SametimePermissionManagementActivity")) {
      System.out.println("  Back (the runner grants no permission)");
      activity.onBackPressed();
      idle();
    }
  }

  /**
   * Types the user name and taps Log In; when the screen then asks for the password (the community's login
   * page names no identity provider), types it and taps again.
   */
  private void logIn(Activity activity, String user) throws Exception {
    TextView name = activity.findViewById(id(activity, "username"));
    TextView password = activity.findViewById(id(activity, "password"));
    Button login = activity.findViewById(id(activity, "login_button"));
    name.setText(user);
    for (int tap = 0; tap < 2; tap++) {
      if (password.isShown()) {
        password.setText(System.getProperty("password", ""));
      }
      System.out.println("  log in as " + user + (password.isShown() ? " with the password" : ""));
      login.performClick();
      boolean asked = !password.isShown();
      await(30, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
          || activity.isFinishing() || (asked && password.isShown()));
      save(activity.getWindow().getDecorView());
      if (!(asked && password.isShown())) {
        return;
      }
    }
  }

  /**
   * On the main screen: once the contact list has come, opens the first group and goes back, then opens the
   * menu and taps Log Out.
   */
  private void useMain(Activity main) throws Exception {
    ListView contacts = main.findViewById(android.R.id.list);
    await(20, () -> contacts != null && contacts.getChildCount() > 0);
    System.out.println("  main screen");
    save(main.getWindow().getDecorView());
    if (contacts != null && contacts.getChildCount() > 0) {
      System.out.println("  tap " + text(contacts.getChildAt(0)));
      contacts.performItemClick(contacts.getChildAt(0), contacts.getFirstVisiblePosition(), contacts.getItemIdAtPosition(contacts.getFirstVisiblePosition()));
      await(3, () -> false);
      save(main.getWindow().getDecorView());
      System.out.println("  Back");
      main.onBackPressed();
      idle();
    }
    loggedOut = true;
    DrawerLayout drawer = main.findViewById(id(main, "drawer_layout"));
    drawer.openDrawer(main.findViewById(id(main, "drawer")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    System.out.println("  menu open");
    save(main.getWindow().getDecorView());
    ListView menu = main.findViewById(id(main, "left_drawer_tabs"));
    String logOut = main.getString(main.getResources().getIdentifier("MENU_LOGOUT", "string", main.getPackageName()));
    for (int i = 0; i < menu.getChildCount(); i++) {
      View row = menu.getChildAt(i);
      if (logOut.equals(text(row))) {
        System.out.println("  tap " + logOut);
        menu.performItemClick(row, menu.getFirstVisiblePosition() + i, menu.getItemIdAtPosition(menu.getFirstVisiblePosition() + i));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(30, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null || main.isFinishing());
        save(main.getWindow().getDecorView());
        return;
      }
    }
    System.out.println("  no " + logOut + " in the menu");
  }

  /** The first text a row shows. */
  private static String text(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      return ((TextView) view).getText().toString();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        String text = text(((ViewGroup) view).getChildAt(i));
        if (text != null && !text.isEmpty()) {
          return text;
        }
      }
    }
    return null;
  }

  private void save(View root) throws Exception {
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      shot++;
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target", "screen-" + (shot++) + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screenshot " + file);
  }
}
