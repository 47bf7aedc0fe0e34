package app.audiochat.ui;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Launcher;
import host.LocalServer;

/**
 * From the launcher: status and message set on the drawer's status screen reach a watcher (bob, a plain HTTP
 * client of the server), a custom message is kept among the status's choices, and the background status goes out when
 * the screen locks.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private String bob;

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void statusAndCustomMessageReachAWatcherAndTheMessageIsKept() throws Exception {
    bob = local.connect("bob");
    local.request("POST", "presence?users=alice", "", bob);
    Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
    SametimeSession session = SametimeSession.getCurrent();
    await("online", () -> session.getState().getPresence() > 0);

    Launcher.menuText(main, session.getSettings().buildStatusText(session.getState().getPresence(), main, false));
    await("the status screen", () -> main.findViewById(R.id.status_away) != null && main.findViewById(R.id.status_away).isShown());
    main.findViewById(R.id.status_away).performClick();
    String away = main.getString(R.string.DEFAULT_STATUS_MESSAGE_AWAY);
    StringBuilder seen = new StringBuilder();
    await("away at bob", () -> seen.append(local.poll(bob)).indexOf("\"status\":7,\"statusMessage\":\"" + away + "\"") >= 0);

    // the message list's "add new" entry opens the dialog; yes adds the typed message
    ((Spinner) main.findViewById(R.id.status_message)).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText("gone fishing");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    await("the message at bob", () -> seen.append(local.poll(bob)).indexOf("\"status\":7,\"statusMessage\":\"gone fishing\"") >= 0);

    List<String> kept = new ArrayList<>();
    int index = SametimePreferences.getInstance().loadStatusChoices(7, kept, main);
    assertEquals("gone fishing", kept.get(index));

    // the background status (away offers away, in a meeting, do not disturb) goes out once the screen locks
    ((Spinner) main.findViewById(R.id.background_status)).setSelection(2);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    await("do not disturb at bob", () -> seen.append(local.poll(bob)).indexOf("\"status\":8,") >= 0);
  }

}
