/*
 * Runs one long scenario against the LocalServer rule's server. Alice logs in and searches the
 * directory from the add-contact screen, first with no match, then with a cancelled search
 * followed by a hit. She adds erin to Friends, checks that her status, details and photo arrive,
 * then renames and removes her. The test then creates, renames and removes a group and ends with a
 * public group search. Steps drive views and menus, then poll with await until the screen or the
 * session's conversation model matches. The person and group predicates pick list rows, and answer
 * fills in and confirms text dialogs.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.contextMenu;
import static host.Launcher.row;
import static host.Launcher.shows;
import static host.Launcher.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.listeners.Group;
import app.listeners.Person;
import app.listeners.SearchCache;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Launcher;
import host.LocalServer;

/** From the launcher: directory search from the search screen, a contact added, renamed and removed, a group added, renamed and removed. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFromLauncherTest {
    /**
     * The server that loginToMain reaches through local.server's port.
     */
    @Rule
    public final LocalServer local = new LocalServer();

    @Before
    public void setStatus() throws Exception {
        // Set before login, so that erin's status text is already at the server when she later
        // shows up in Friends.
        local.server.setStatus("erin", 1, "in Lisbon");
    }

    private static Predicate<Object> person(String id) {
        // Non-Person rows, such as group headers, never match.
        return item -> item instanceof Person && id.equals(((Person) item).getId());
    }

    private static Predicate<Object> group(String name) {
        // Only Group rows match, compared by display name, so a rename makes the old predicate
        // stop matching.
        return item -> item instanceof Group && name.equals(((Group) item).getName());
    }

    /** Types into the text field of the dialog on screen and taps its positive button. */
    private static void answer(String text) {
        // Takes the most recent dialog, so it must be called right after the action that shows the
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null skips the typing, for dialogs that only need confirming, as in the removals below.
        if (text != null) {
            ((EditText) Launcher.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the button click has run before the caller's next await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsAndGroupsAreEditedFromTheContactList() throws Exception {
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("the contact list", () -> shows(main.getWindow().getDecorView(), "Friends"));

        // the search screen from the contact list's menu: no match, then erin
        shadowOf(main).clickMenuItem(R.id.menu_contact_add);
        // The intent started by the menu item is read from the shadow and brought up as the search
        // screen.
        Activity search = new Launcher().follow(shadowOf(main).getNextStartedActivity(), a -> true);
        TextView name = search.findViewById(R.id.contact_option_search_name);
        name.setText("nobody-here");
        search.findViewById(R.id.search_contact_button).performClick();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to keep the search's
        // progress dialog from satisfying the wait.
        await("the not-found dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(search.getString(R.string.MSG_CONTACT_OPTIONS_QUICKFIND_NOT_FOUND_CONTACT),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // a search cancelled, then erin's
        cancelledSearchThen(name, search.findViewById(R.id.search_contact_button), "nobody-at-all", "evans");
        // The search screen finishing and erin appearing as a row of the main screen's list
        // together show that the second search was answered.
        await("erin in the search result", () -> search.isFinishing() && row(main, person("erin")) >= 0);

        // added to Friends from the result's context menu
        contextMenu(main, person("erin"), R.id.menu_contact_options_add);
        Activity add = new Launcher().follow(shadowOf(main).getNextStartedActivity(), a -> true);
        Spinner groups = add.findViewById(R.id.contact_option_edit_group_spinner);
        // Every position is checked with no break, so if several entries read Friends, the last
        // one is selected; with none, the spinner keeps its selection.
        for (int i = 0; i < groups.getCount(); i++) {
            if ("Friends".equals(groups.getItemAtPosition(i))) {
                groups.setSelection(i);
            }
        }
        add.findViewById(R.id.done_button).performClick();
        await("the add screen to close", add::isFinishing);
        Launcher.menu(main, "TAB_CONTACTS");
        await("Friends", () -> row(main, group("Friends")) >= 0);
        tap(main, group("Friends"));
        await("erin in Friends with her status", () -> shows(main.getWindow().getDecorView(), "Erin Evans")
                && shows(main.getWindow().getDecorView(), "in Lisbon"));
        // her row without a photo asks for her details, then fetches the photo they name
        Person erin = SametimeSession.getCurrent().getConversations().getContact("erin");
        // Polls the session's Person model rather than the screen: title and photo come from later
        // fetches.
        await("erin's details and photo", () -> "Analyst".equals(erin.getTitle()) && erin.getPhotoHolder().getBitmap() != null);

        // renamed, then removed from the group
        contextMenu(main, person("erin"), R.id.menu_contact_options_contact_rename);
        answer("Erin from Lisbon");
        await("the new name", () -> shows(main.getWindow().getDecorView(), "Erin from Lisbon"));
        contextMenu(main, person("erin"), R.id.menu_contact_options_contact_remove);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 0, 0); // from this group
        shadowOf(Looper.getMainLooper()).idle();
        answer(null);
        await("erin gone from Friends", () -> row(main, person("erin")) < 0);

        // a group added from the menu, renamed and removed from its context menu
        Launcher.menu(main, "TAB_CONTACTS");
        shadowOf(main).clickMenuItem(R.id.menu_group_add);
        Activity addGroup = new Launcher().follow(shadowOf(main).getNextStartedActivity(), a -> true);
        ((TextView) addGroup.findViewById(R.id.contact_options_grouplist_newgroup_name)).setText("Work");
        addGroup.findViewById(R.id.add_contact_button).performClick();
        await("the group Work", () -> shows(main.getWindow().getDecorView(), "Work"));
        contextMenu(main, group("Work"), R.id.menu_contact_options_group_rename);
        answer("Projects");
        // Requires the new name on screen and no row for the old name, so a duplicate row would
        // fail.
        await("the group renamed", () -> shows(main.getWindow().getDecorView(), "Projects") && row(main, group("Work")) < 0);
        contextMenu(main, group("Projects"), R.id.menu_contact_options_group_remove);
        answer(null);
        // Checks the conversation model too, not just the list rows.
        await("the group removed", () -> row(main, group("Projects")) < 0
                && SametimeSession.getCurrent().getConversations().getGroup("Projects") == null);

        // a public group search cancelled, then one for Everyone: its result still opens
        shadowOf(main).clickMenuItem(R.id.menu_group_add);
        Activity findGroup = new Launcher().follow(shadowOf(main).getNextStartedActivity(), a -> true);
        // The public-group option must be chosen before searching, or the name field is used to
        // add a group.
        findGroup.findViewById(R.id.RadioButtonPublicGroup).performClick();
        cancelledSearchThen(findGroup.findViewById(R.id.contact_options_grouplist_newgroup_name),
                findGroup.findViewById(R.id.add_contact_button), "no-such-group", "every");
        await("the public group found", () -> {
            // peek leaves the intent in the shadow's queue, so it can be checked again on each
            // poll.
            android.content.Intent found = shadowOf(findGroup).peekNextStartedActivity();
            return found != null && found.getComponent().getClassName().endsWith("PublicGroupSearchResultView");
        });
    }

    /**
     * Searches for text that nothing matches and cancels the wait, then searches for the given text; the server
     * answers only once both are sent, and the first answer comes in before the second.
     */
    private void cancelledSearchThen(TextView name, android.view.View searchButton, String nothing, String text) throws Exception {
        // Holds the server's monitor across both searches and the injected result.
        synchronized (local.server) {
            name.setText(nothing);
            searchButton.performClick();
            // Cancels the progress dialog of the first search; idling then lets the cancel take
            // effect before the second search starts.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            name.setText(text);
            searchButton.performClick();
            // Hands the search cache an answer for the cancelled text with an empty result object,
            // so an answer to the search no longer waited for arrives while erin's search is still
            // pending.
            SearchCache.getInstance().handleResults(new org.json.JSONObject().put("searchString", nothing).put("result", new org.json.JSONObject()));
        }
    }
}
