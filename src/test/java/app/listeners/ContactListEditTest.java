package app.listeners;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.FrameLayout;
import app.prefs.ContactListAdapter;
import app.session.SametimeSession;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6/J7: directory search and contact-list edits against the replacement server, as the contact screens make them. */
@RunWith(RobolectricTestRunner.class)
public class ContactListEditTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;
  private BuddyListManager contacts;

  @Before
  public void login() throws Exception {
    local.server.setStatus("erin", 1, "in Lisbon");
    session = host.Sessions.login(local.server.getPort(), "alice", "alice-pw");
    contacts = session.getConversations();
    await("the contact list", () -> contacts.getGroup("Team") != null);
  }

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void contactFoundInTheDirectoryIsAddedToAGroupWithPresence() throws Exception {
    AtomicReference<ContentValues> found = new AtomicReference<>();
    SearchCache.getInstance().search("evans", true, (text, isUser, values) -> {
      found.set(values);
      return true;
    });
    await("the search result", () -> found.get() != null);
    assertEquals("Erin Evans", found.get().getAsString("erin"));

    // what ContactEditFragment's save does for the chosen person and group
    contacts.sendAddBuddy("erin", "Team", null, false);
    await("erin in Team", () -> contacts.getGroup("Team").containsPersonId("erin"));
    await("erin online", () -> erin().isOnline());
    // the contact list draws Team's rows; a row without a photo asks for its person's details
    drawTeam();
    await("erin's details", () -> "Analyst".equals(erin().getTitle()));
    drawTeam(); // redrawn with the details: the row's picture is fetched from the photo URL
    await("erin's photo", () -> erin().getPhotoHolder().getBitmap() != null);
    assertEquals("in Lisbon", contacts.getContact("erin").getStatusMessage());
  }

  private void drawTeam() {
    ContactListAdapter rows = new ContactListAdapter(RuntimeEnvironment.getApplication(), contacts.getGroup("Team"));
    rows.notifyDataSetChanged();
    for (int i = 0; i < rows.getCount(); i++) {
      rows.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()));
    }
  }

  private Person erin() {
    return contacts.getContact("erin");
  }

}
