/*
 * Logs in through the launcher with a wrong password, waits until the latest dialog is a showing
 * AlertDialog that contains the app's bad-credentials text, then checks that the server holds no
 * session for alice.
 */
package app.session;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Launcher;
import host.LocalServer;

/** From the launcher with a wrong password: the login screen shows the code's error and no session is left. */
@RunWith(RobolectricTestRunner.class)
public class LauncherWrongPasswordTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void wrongPasswordShowsTheBadCredentialsError() throws Exception {
        Activity login = new Launcher().login(local.server.getPort(), "alice", "wrong");
        // The resource is looked up by name, so the expected text matches whatever string the app
        // resolves.
        String expected = login.getString(id(login, "string", "LOGIN_ERROR_BAD_CREDENTIALS"));
        await("the error dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The instanceof check also covers the case where no dialog has been shown yet and
            // getLatestDialog gives null.
            return dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), expected);
        });
        assertEquals(0, local.server.sessionCount("alice"));
    }
}
