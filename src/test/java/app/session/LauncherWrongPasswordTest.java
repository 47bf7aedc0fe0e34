package app.session;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Launcher;
import stubs.chatserver.ChatServer;

/** J2 from the launcher with a wrong password: the login screen shows the code's error and no session is left. */
@RunWith(RobolectricTestRunner.class)
public class LauncherWrongPasswordTest {
    private ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordShowsTheBadCredentialsError() throws Exception {
        Activity login = new Launcher().login(server.getPort(), "alice", "wrong");
        String expected = login.getString(id(login, "string", "LOGIN_ERROR_BAD_CREDENTIALS"));
        await("the error dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), expected);
        });
        assertEquals(0, server.sessionCount("alice"));
    }
}
