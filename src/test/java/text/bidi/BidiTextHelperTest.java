package text.bidi;

import static org.junit.Assert.assertEquals;

import java.text.Bidi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Structured text typed in Hebrew/Arabic with Latin words and quotes keeps its logical order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BidiTextHelperTest {

  private static final String SHALOM = "\u05e9\u05dc\u05d5\u05dd";
  private static final String OLAM = "\u05e2\u05d5\u05dc\u05dd";
  private static final String SALAM = "\u0633\u0644\u0627\u0645";

  @Test
  public void commaListAndQuotesKeepTheirOrder() {
    BidiTextHelper helper = new BidiTextHelper(true, 1); // enabled, LTR

    // A comma list: without a mark the two Hebrew items would join one RTL run and swap places.
    String list = SHALOM + ", " + OLAM + ", world";
    String formatted = helper.formatWithDirection(list, "comma");
    assertEquals(SHALOM + "\u200e, " + OLAM + ", world", formatted);
    // The first right-to-left run now ends after the first item instead of spanning both.
    assertEquals(SHALOM + ", " + OLAM, firstRun(list));
    assertEquals(SHALOM, firstRun(formatted));

    // Quoted text is one part: nothing is marked inside the quotes, the operators outside are.
    String quoted = "say '" + SALAM + ", " + SHALOM + "' = " + OLAM;
    assertEquals("say '" + SALAM + ", " + SHALOM + "' = " + OLAM,
        helper.formatWithDirection(quoted, "quotes").replace("\u200e", ""));
    assertEquals("say '" + SALAM + ", " + SHALOM + "'\u200e \u200e=\u200e " + OLAM,
        helper.formatWithDirection(quoted, "quotes"));

    helper.setEnabled(false);
    assertEquals(list, helper.formatWithDirection(list, "comma"));
  }

  /** The text of the first run an LTR paragraph lays out as one unit. */
  private static String firstRun(String text) {
    return text.substring(0, new Bidi(text, Bidi.DIRECTION_LEFT_TO_RIGHT).getRunLimit(0));
  }
}
