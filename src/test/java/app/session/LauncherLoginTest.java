package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.listeners.Group;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ibm.android.sametime.SametimeLauncherActivity;

import stubs.chatserver.ChatServer;

/** J2 from the launcher: a provisioning link, the login screen, the main screen with the contact list. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LauncherLoginTest {
    private ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        server.start();
        server.setStatus("bob", 1, "");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private final java.util.List<Activity> task = new java.util.ArrayList<>();

    /** Brings up each activity started, as the host would, handing results back to the activity that asked. */
    private Activity follow(Intent intent, java.util.function.Predicate<Activity> until) {
        Application app = RuntimeEnvironment.getApplication();
        Activity shown = null;
        Activity caller = null;
        for (int i = 0; i < 8 && intent != null; i++) {
            android.app.ActivityManager.RunningTaskInfo info = new android.app.ActivityManager.RunningTaskInfo();
            info.topActivity = intent.getComponent();
            info.baseActivity = intent.getComponent();
            info.numActivities = task.size() + 1;
            info.numRunning = task.size() + 1;
            shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(info));
            try {
                shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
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
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(shown).getNextStartedActivityForResult();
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

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void save(android.view.View root, java.io.File file) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void loginFromTheLauncherShowsTheContactList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // the state the licence gate leaves once accepted
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sametime://alice@127.0.0.1:" + server.getPort()
                + "?action=AddCommunity&communityName=Test&ssl=false")).setClass(app, SametimeLauncherActivity.class);
        int user = app.getResources().getIdentifier("username", "id", app.getPackageName());
        int password = app.getResources().getIdentifier("password", "id", app.getPackageName());
        int button = app.getResources().getIdentifier("login_button", "id", app.getPackageName());
        Activity login = follow(link, a -> a.findViewById(user) != null);
        ((TextView) login.findViewById(user)).setText("alice");
        ((Button) login.findViewById(button)).performClick();
        // the community's discovery page names no identity provider: the screen asks for the password
        await("the password field", () -> login.findViewById(password).getVisibility() == android.view.View.VISIBLE);
        ((TextView) login.findViewById(password)).setText("alice-pw");
        ((Button) login.findViewById(button)).performClick();
        await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
        Activity main = follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
        // the contact list: alice's groups and the public one, each with its online count
        await("the groups on the main screen", () -> shows(main.getWindow().getDecorView(), "Team")
                && shows(main.getWindow().getDecorView(), "Friends") && shows(main.getWindow().getDecorView(), "Everyone"));
        Group team = SametimeSession.getCurrent().getConversations().getRootGroup().findGroup("Team");
        assertEquals(2, team.getPersonCount());
        assertEquals(1, team.getOnlineCount());
        save(main.getWindow().getDecorView(), new java.io.File("target", "screen-core-main.png"));
    }
}
