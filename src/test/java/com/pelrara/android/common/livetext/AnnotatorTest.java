/*
 * One test hands an annotated web view the text its page script would report. It waits for the
 * script that wraps an email address in a clickable anchor, clicks the anchor through the same
 * JavaScript interface, and checks that a mailto SENDTO intent is started. A second test checks
 * that a number named as a code is not extracted as a number to call.
 */
package com.pelrara.android.common.livetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import app.common.phone.PhoneNumberExtractor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** An address in a web page becomes the mail action (chat text: ChatFromLauncherTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotatorTest {

  @Test
  public void addressInAWebPageBecomesAMailAction() throws Exception {
    Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
    // The static annotator list is cleared before the view is built.
    Annotator.annotators = null;
    AnnotatedWebView page = new AnnotatedWebView(chat);
    // The view registers this JavaScript interface under annotatorCallback. The test calls it
    // directly, as the page would.
    WebViewAnnotationProcessor processor =
        (WebViewAnnotationProcessor) Shadows.shadowOf(page).getJavascriptInterface("annotatorCallback");
    // What the page's script hands over once loaded: its text nodes.
    processor.callback(new String[] {"write to bob@example.com"});
    String script = null;
    // Tries up to 100 times, 50 ms apart (about 5 s), for the last loaded URL to contain
    // annotator.create, idling the main looper on each try.
    for (int i = 0; i < 100 && (script == null || !script.contains("annotator.create")); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
      script = Shadows.shadowOf(page).getLastLoadedUrl();
    }
    // Captures the number passed to onClick in the anchor around the address; that number is
    // handed back on the click.
    java.util.regex.Matcher anchor = java.util.regex.Pattern
        .compile("annotatorCallback.onClick\\((\\d+)\\);'>bob@example.com</a>").matcher(script);
    assertEquals(script, true, anchor.find());

    // A resolvable mail activity is registered for the mailto SENDTO intent, so starting it
    // succeeds.
    ResolveInfo mail = new ResolveInfo();
    mail.activityInfo = new ActivityInfo();
    mail.activityInfo.packageName = "org.example.mail";
    mail.activityInfo.name = "org.example.mail.Compose";
    Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_SENDTO, android.net.Uri.fromParts("mailto", "bob@example.com", null)), mail);
    processor.onClick(Integer.parseInt(anchor.group(1)));
    Intent started = Shadows.shadowOf(chat).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, started.getAction());
    assertEquals("bob@example.com", started.getData().getSchemeSpecificPart());
  }

  @Test
  public void aCodeNamedByTheCodeHintIsNoNumberToCall() {
    // "1-800-555-0199" must be found, while the digits following "code" must not.
    java.util.Set found = new PhoneNumberExtractor(RuntimeEnvironment.getApplication())
        .extractNumbersAndPasscodes("Dial 1-800-555-0199 code 5551234567 now");
    assertTrue(found.toString(), found.contains("1-800-555-0199") && !found.contains("5551234567"));
  }
}
