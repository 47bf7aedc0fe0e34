package app.session;

import static host.Launcher.await;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.listeners.Group;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/** From the launcher: a provisioning link, the login screen, the main screen with the contact list, the logout. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LauncherLoginTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Before
    public void setStatus() throws Exception {
        local.server.setStatus("bob", 1, "");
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
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        // the contact list: alice's groups and the public one, each with its online count
        await("the groups on the main screen", () -> shows(main.getWindow().getDecorView(), "Team")
                && shows(main.getWindow().getDecorView(), "Friends") && shows(main.getWindow().getDecorView(), "Everyone"));
        Group team = SametimeSession.getCurrent().getConversations().getRootGroup().findGroup("Team");
        assertEquals(2, team.getPersonCount());
        assertEquals(1, team.getOnlineCount());
        // the public group's count: the server's, or its members' once imported
        Group everyone = SametimeSession.getCurrent().getConversations().getRootGroup().findGroup("Everyone");
        await("the public group's online count", () -> everyone.isPublic() && everyone.getOnlineCount() == 2);
        save(main.getWindow().getDecorView(), new java.io.File("target", "screen-core-main.png"));
        // log out from the drawer menu: the server's session ends
        Launcher.menu(main, "MENU_LOGOUT");
        await("the server's session to end", () -> local.server.sessionCount("alice") == 0);
        assertEquals(0, local.server.getStatus("alice"));
    }
}
