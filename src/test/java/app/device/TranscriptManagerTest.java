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

/** J10: a chat transcript is saved, found again by its day and deleted. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptManagerTest {

  @After
  public void tearDown() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void savedTranscriptIsFoundAndDeleted() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    SametimeSession session = host.Sessions.newSession(ctx, "alice");
    Person bob = session.getConversations().getOrCreateContact("bob", "Bob Baker", true);
    ChatContentWrapper chat = session.getServiceInfo().createChatWrapper(bob, 1, System.currentTimeMillis());
    waitIdle();
    chat.addChatAt("see you at noon", 0, System.currentTimeMillis());
    TranscriptManager.saveNewChatData(session, chat);
    waitIdle();

    String root = TranscriptManager.transcriptPathFor(session.getState(), SametimePreferences.getInstance());
    String day = AppUtils.getDateStamp();
    assertTrue(TranscriptManager.loadTranscript(ctx, root, "bob", day).contains("see you at noon"));
    ChatContentWrapper reread = new ChatContentWrapper(ctx, session.getState());
    reread.beginOneToOne(bob, System.currentTimeMillis());
    TranscriptManager.reloadTranscript(session, reread, day);
    waitIdle();
    assertEquals("see you at noon", ((HistoryItem) reread.getNewChats().get(0)).getName());

    File dir = new File(ctx.getFilesDir(), root + File.separator + "bob");
    TranscriptManager.deleteTranscriptDir(dir);
    assertFalse(dir.exists());
    assertEquals("", TranscriptManager.loadTranscript(ctx, root, "bob", day));
  }

  private static void waitIdle() {
    for (int i = 0; i < 100 && !(TranscriptManager.loadingTranscripts.isEmpty() && TranscriptManager.writingTranscripts.isEmpty()); i++) {
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }
}
