/*
 * Two CallHistoryStore instances share server "srv" but belong to different accounts. Bob gets 3
 * voice entries, alice 25; trimming alice's history must leave 20 rows for her and all 3 for bob.
 */
package app.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call history: trimming one account's call log keeps the rows of another account. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryStoreTest {

  @Test
  public void trimKeepsTwentyAndLeavesOtherAccountsAlone() throws Exception {
    host.Sessions.awaitStarted();
    Context ctx = RuntimeEnvironment.getApplication();
    CallHistoryStore bob = new CallHistoryStore(ctx, "srv", "bob");
    CallHistoryStore alice = new CallHistoryStore(ctx, "srv", "alice");
    long now = System.currentTimeMillis();
    for (int i = 0; i < 3; i++) {
      // Bob's timestamps (now minus 1000, 999 and 998) are older than all of alice's, so a trim by
      // age across both accounts would remove bob's rows first.
      bob.insertEntry(new MediaEntry(MediaEntry.MediaType.SAMETIME_AUDIO, "carol", true, now - 1000 + i));
    }
    for (int i = 0; i < 25; i++) {
      alice.insertEntry(new MediaEntry(MediaEntry.MediaType.SAMETIME_AUDIO, "dave", false, now + i));
    }
    alice.trimHistory();
    assertEquals(20, count(alice.queryVoiceHistory(100)));
    assertEquals(3, count(bob.queryVoiceHistory(100)));
  }

  /**
   * Closes the cursor after reading its row count, even when reading fails.
   */
  private static int count(Cursor c) {
    try {
      return c.getCount();
    } finally {
      c.close();
    }
  }
}
