package app.chat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server history of a group chat is asked for by place id; newer and older pages by their bound. */
@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

  @Test
  public void groupHistoryNamesThePlaceAndItsBound() throws Exception {
    // as ChatListManager.loadForwardHistory and loadBackwardHistory build their requests
    NameValuePair[] newer = HistoryManager.HistoryRequest.Builder.create().setId("place1").setOffset("5000").setGroup(true).build().toParams();
    NameValuePair[] older = HistoryManager.HistoryRequest.Builder.create().setId("bob").setTimeFrom("7000").build().toParams();
    assertEquals("[plcId=place1, timeFrom=5000]", Arrays.toString(newer));
    assertEquals("[userId=bob, timeTo=7000]", Arrays.toString(older));
  }
}
