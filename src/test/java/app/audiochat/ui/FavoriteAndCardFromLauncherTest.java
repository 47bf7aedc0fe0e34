/*
 * Alice logs in, opens the Team group and marks bob a favourite from his context menu, then checks
 * that he appears in the favourites tab. She logs out; the test waits until the server counts no
 * session for her and logs in again through the login screen that the logout started. After that,
 * bob must still be in the favourites tab. Last, the test opens bob's pager, switches to the
 * business card by its tab title to check his details and photo, then switches to the chat page
 * until its input field shows.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.contextMenu;
import static host.Launcher.id;
import static host.Launcher.row;
import static host.Launcher.shows;
import static host.Launcher.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;

import app.listeners.Group;
import app.listeners.Person;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.Locale;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/** From the launcher: a favourite in the favourites tab, kept over a new login; the business card and its way to the chat. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAndCardFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Before
    public void setStatus() throws Exception {
        // Set before login, so bob's status is at the server when the contact list loads.
        local.server.setStatus("bob", 1, "at my desk");
    }

    /**
     * Matches by id, so the same predicate finds bob in the group list and in the favourites tab.
     */
    private static final Predicate<Object> BOB = item -> item instanceof Person && "bob".equals(((Person) item).getId());

    /** Taps the pager's title with this text. */
    private static void page(Activity main, String title) {
        // The view id is looked up by resource name at run time.
        PagerTabStrip strip = main.findViewById(id(main, "id", "pager_title_strip"));
        // Compares ignoring case, since the tab strip may show titles in a different case from the
        // string resources.
        View label = Launcher.find(strip, v -> v instanceof TextView && title.equalsIgnoreCase(((TextView) v).getText().toString()));
        label.performClick();
        // Idles so the page change has finished before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouriteSurvivesANewLoginAndTheCardLeadsToTheChat() throws Exception {
        Launcher launcher = new Launcher();
        Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("Team", () -> row(main, item -> item instanceof Group && "Team".equals(((Group) item).getName())) >= 0);
        tap(main, item -> item instanceof Group && "Team".equals(((Group) item).getName()));
        await("bob", () -> row(main, BOB) >= 0);
        contextMenu(main, BOB, R.id.menu_contact_options_add_favorite);
        Launcher.menu(main, "TAB_FAVORITE");
        await("bob in the favourites tab", () -> row(main, BOB) >= 0 && shows(main.getWindow().getDecorView(), "Bob Baker"));

        // log out and in again: the favourites tab still holds bob
        Launcher.menu(main, "MENU_LOGOUT");
        // Waits for the server to drop alice's session before taking the login screen's intent.
        await("the logout", () -> local.server.sessionCount("alice") == 0);
        android.content.Intent loginScreen = shadowOf(main).getNextStartedActivity();
        // Reuses the launcher with the login screen that the logout started, so the second login
        // goes through the app's own screen.
        Activity again = launcher.loginToMain(loginScreen, "alice", "alice-pw");
        Launcher.menu(again, "TAB_FAVORITE");
        await("bob in the favourites tab after the new login", () -> row(again, BOB) >= 0
                && shows(again.getWindow().getDecorView(), "Bob Baker"));

        // his card: details and photo; the pager's other page is the chat
        tap(again, BOB);
        // Upper-cased in the default locale to match the tab title.
        String card = again.getString(R.string.MENU_BIZCARD).toUpperCase(Locale.getDefault());
        page(again, card);
        View screen = again.getWindow().getDecorView();
        Person bob = SametimeSession.getCurrent().getConversations().getContact("bob");
        // The photo is checked on the Person model, since the bitmap is not visible as text.
        await("the card's details and photo", () -> shows(screen, "Bob Baker") && shows(screen, "Engineer")
                && shows(screen, "Austin") && bob.getPhotoHolder().getBitmap() != null);
        page(again, again.getString(R.string.LABEL_BIZCARD_ACTIONS_CHAT).toUpperCase(Locale.getDefault()));
        await("the chat view", () -> again.findViewById(id(again, "id", "chat_input")) != null
                && again.findViewById(id(again, "id", "chat_input")).isShown());
    }
}
