package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, and no more: Robolectric creates the Application and the launcher activity the
 * manifest names, the main looper runs, and each activity the app starts is brought up in turn. The host also
 * keeps the task list the activity manager reports (the activities brought up, newest on top), as a device does.
 * After each step the activity on screen, and a dialog it shows, is printed and saved as a screenshot under
 * target/.
 *
 * <p>Settings (system properties): {@code server} (host:port of the chat server), {@code user}, {@code password},
 * {@code eula} ({@code accept} or {@code reject}: what the user answers when the licence shows; unset leaves it
 * showing), {@code steps} (how many activities to follow, 8 by default). With a {@code user}, the user types the
 * user name and password into the login screen and taps its log-in button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
  private int shot;
  private final List<Activity> task = new ArrayList<>();

  @Test
  public void start() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    // a device's processor (the media engine checks it); set after Robolectric's native runtime has loaded
    System.setProperty("os.arch", "aarch64");
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    int steps = Integer.getInteger("steps", 8);
    for (int i = 0; i < steps && intent != null; i++) {
      Activity shown = show(intent);
      answer(shown);
      intent = shadowOf(app).getNextStartedActivity();
      for (int j = task.size() - 1; intent == null && j >= 0; j--) {
        intent = shadowOf(task.get(j)).getNextStartedActivity();
      }
    }
  }

  /** Brings up the activity an intent names, runs the main looper and saves what it shows. */
  @SuppressWarnings("unchecked")
  private Activity show(Intent intent) throws Exception {
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    task.add(controller.get());
    reportTask(intent.getComponent());
    controller.setup();
    shadowOf(Looper.getMainLooper()).idle();
    Activity activity = controller.get();
    task.removeIf(Activity::isFinishing);
    System.out.println("step " + shot + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : " on screen"));
    save(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("  dialog on screen");
      save(dialog.getWindow().getDecorView());
    }
    return activity;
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

  /** What the user does on a screen: answers the licence, fills in and sends the login form. */
  private void answer(Activity activity) throws Exception {
    Dialog dialog = ShadowDialog.getLatestDialog();
    String eula = System.getProperty("eula");
    if (dialog != null && dialog.isShowing() && eula != null) {
      int id = activity.getResources().getIdentifier("accept".equals(eula) ? "button1" : "button2", "id", activity.getPackageName());
      View button = dialog.findViewById(id);
      if (button != null) {
        System.out.println("  licence: " + eula);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    if (dialog != null && dialog.isShowing()) {
      return; // a dialog on screen takes the input: the form behind it can't be reached
    }
    String user = System.getProperty("user");
    int userId = activity.getResources().getIdentifier("username", "id", activity.getPackageName());
    if (user == null || activity.isFinishing() || activity.findViewById(userId) == null) {
      return;
    }
    ((TextView) activity.findViewById(userId)).setText(user);
    int passwordId = activity.getResources().getIdentifier("password", "id", activity.getPackageName());
    ((TextView) activity.findViewById(passwordId)).setText(System.getProperty("password", ""));
    int loginId = activity.getResources().getIdentifier("login_button", "id", activity.getPackageName());
    System.out.println("  log in as " + user);
    ((Button) activity.findViewById(loginId)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    save(activity.getWindow().getDecorView());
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
