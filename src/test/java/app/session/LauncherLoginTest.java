package app.session;

import static host.Launcher.await;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.listeners.Group;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import stubs.chatserver.ChatServer;

/** J2 and J3 from the launcher: a provisioning link, the login screen, the main screen with the contact list, the logout. */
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

    private static void save(android.view.View root, java.io.File file) throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void loginFromTheLauncherShowsTheContactListAndLogsOut() throws Exception {
        Activity main = new Launcher().loginToMain(server.getPort(), "alice", "alice-pw");
        // the contact list: alice's groups and the public one, each with its online count
        await("the groups on the main screen", () -> shows(main.getWindow().getDecorView(), "Team")
                && shows(main.getWindow().getDecorView(), "Friends") && shows(main.getWindow().getDecorView(), "Everyone"));
        Group team = SametimeSession.getCurrent().getConversations().getRootGroup().findGroup("Team");
        assertEquals(2, team.getPersonCount());
        assertEquals(1, team.getOnlineCount());
        save(main.getWindow().getDecorView(), new java.io.File("target", "screen-core-main.png"));
        // log out from the drawer menu: the server's session ends
        Launcher.menu(main, "MENU_LOGOUT");
        await("the server's session to end", () -> server.sessionCount("alice") == 0);
        assertEquals(0, server.getStatus("alice"));
    }
}
