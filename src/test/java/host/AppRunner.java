package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start, and no more: Robolectric creates the Application and the launcher activity the
 * manifest names, the main looper runs, and each activity the app starts is brought up in turn. After each step
 * the activity on screen is printed and a screenshot of it is saved under target/.
 *
 * <p>Settings (system properties): {@code server} (host:port of the chat server), {@code user}, {@code password},
 * {@code steps} (how many activities to follow, 8 by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
  private int shot;

  @Test
  public void start() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    System.out.println("application: " + app.getClass().getName());
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    int steps = Integer.getInteger("steps", 8);
    for (int i = 0; i < steps && intent != null; i++) {
      Activity shown = show(intent);
      intent = shadowOf(app).getNextStartedActivity();
      if (intent == null && shown != null) {
        intent = shadowOf(shown).getNextStartedActivity();
      }
    }
  }

  /** Brings up the activity an intent names, runs the main looper and saves what it shows. */
  @SuppressWarnings("unchecked")
  private Activity show(Intent intent) throws Exception {
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    Activity activity = controller.get();
    System.out.println("step " + shot + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : " on screen"));
    save(activity);
    return activity;
  }

  private void save(Activity activity) throws Exception {
    View root = activity.getWindow().getDecorView();
    if (root.getWidth() == 0 || root.getHeight() == 0) {
      shot++;
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target", "screen-" + (shot++) + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("  screenshot " + file);
  }
}
