/*
 * Saves a one-to-one transcript, then reads it back by day stamp, both as text and into a fresh
 * chat wrapper. It then opens the chat list's history page, searches it and deletes bob's
 * transcripts through its context menu. A second test splits two-day text directly and checks that
 * yesterday's line stays readable under its own day with the default retention. Transcript loads
 * and writes run in the background, so waitIdle polls the manager's two pending sets between
 * steps.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.chat.ChatContentWrapper;
import app.chat.HistoryItem;
import app.listeners.Person;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat transcript is saved, found again by its day, and from the history page found by search and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptManagerTest {

  @After
  public void tearDown() {
    // Clears the session made inside each test so the next one starts without it.
    SametimeSession.clearCurrent();
  }

  @Test
  public void savedTranscriptIsFoundBySearchAndDeleted() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    SametimeSession session = host.Sessions.newSession(ctx, "alice");
    Person bob = session.getConversations().getOrCreateContact("bob", "Bob Baker", true);
    // waitIdle lets any pending transcript load or write finish before a line is added.
    ChatContentWrapper chat = session.getChatListManager().createChatWrapper(bob, 1, System.currentTimeMillis());
    waitIdle();
    // The line goes in at index 0 with the current time, so it falls under today's day stamp.
    chat.addChatAt("see you at noon", 0, System.currentTimeMillis());
    TranscriptManager.saveNewChatData(session, chat);
    waitIdle();

    // root is the per-user transcript directory, taken relative to the app's files dir, as the
    // later File check shows.
    String root = TranscriptManager.transcriptPathFor(session.getState(), SametimePreferences.getInstance());
    // The day key shared by save and load: today's date stamp.
    String day = AppUtils.getDateStamp();
    assertTrue(TranscriptManager.loadTranscript(ctx, root, "bob", day).contains("see you at noon"));
    // A new wrapper for the same user shows that the transcript is read from storage, not from the
    // first chat object.
    ChatContentWrapper reread = new ChatContentWrapper(ctx, session.getState());
    reread.beginOneToOne(bob, System.currentTimeMillis());
    TranscriptManager.reloadTranscript(session, reread, day);
    waitIdle();
    // reloadTranscript puts the saved lines into the wrapper's new chats, the first at index 0.
    assertEquals("see you at noon", ((HistoryItem) reread.getNewChats().get(0)).getName());

    // the chat list's history page: its search finds bob's transcripts by his name, its context menu deletes them
    androidx.fragment.app.FragmentActivity host = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
    app.audiochat.ui.ChatListFragment2 history = app.audiochat.ui.ChatListFragment2.newInstanceForType(2);
    host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
    // Choosing the search menu item brings up the search field used next; the lower-case "baker"
    // matching "Bob Baker" shows that the search ignores case.
    history.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ibm.android.sametime.R.id.menu_search_item));
    history.searchField.setText("baker");
    android.widget.ListView list = history.getListView();
    // Idling the main looper lets the filtered adapter update before the rows are counted.
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(1, list.getAdapter().getCount());
    // Measure and layout give the list a child view for row 0; without them getChildAt(0) would
    // return null.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);
    list.showContextMenuForChild(list.getChildAt(0));
    android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    android.widget.ListView items = ((android.app.AlertDialog) menu).getListView();
    // The context menu's first item deletes bob's transcripts: his directory is gone, and loading
    // that day then yields an empty string.
    items.performItemClick(null, 0, 0);
    File dir = new File(ctx.getFilesDir(), root + File.separator + "bob");
    assertFalse(dir.exists());
    assertEquals("", TranscriptManager.loadTranscript(ctx, root, "bob", day));
  }

  @Test
  public void earlierDayIsKeptWithDefaultRetention() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    SametimeSession session = host.Sessions.newSession(ctx, "alice");
    // -1 is the default transcript retention, under which older days are kept.
    assertEquals(-1, session.getSettings().getDeleteTranscriptsDays());
    String root = TranscriptManager.transcriptPathFor(session.getState(), SametimePreferences.getInstance());
    long now = System.currentTimeMillis();
    java.util.Calendar yesterday = java.util.Calendar.getInstance();
    yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
    // Two lines in the stored form, fields separated by "_%^_%^": name, text and time in
    // milliseconds, one dated yesterday and one dated now.
    String text = "Bob Baker_%^_%^lunch tomorrow?_%^_%^" + yesterday.getTimeInMillis() + "\n"
        + "Bob Baker_%^_%^see you at noon_%^_%^" + now + "\n";
    // Splitting files each line under the yyyyMMdd stamp of its own time, so yesterday's line is
    // found under yesterday's stamp.
    assertTrue(TranscriptManager.splitTranscriptByDay(root, "bob", text));
    String day = new java.text.SimpleDateFormat("yyyyMMdd").format(yesterday.getTime());
    assertTrue(TranscriptManager.loadTranscript(ctx, root, "bob", day).contains("lunch tomorrow?"));
  }

  /**
   * Polls up to 100 times at 50 ms, about 5 seconds, until both pending sets are empty; on timeout
   * or interruption it returns quietly and leaves the asserts to decide.
   */
  private static void waitIdle() {
    for (int i = 0; i < 100 && !(TranscriptManager.loadingTranscripts.isEmpty() && TranscriptManager.writingTranscripts.isEmpty()); i++) {
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }
}
