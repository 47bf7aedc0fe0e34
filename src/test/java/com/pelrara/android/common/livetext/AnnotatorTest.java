package com.pelrara.android.common.livetext;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J27: a phone number, an address and a link in a received chat message become the dialler, mail and browser intents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotatorTest {

  @Test
  public void phoneAddressAndLinkInAMessageBecomeIntents() throws Exception {
    Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
    Annotator.annotators = null;
    AnnotatedTextView message = new AnnotatedTextView(chat);
    message.setText("call 555-123-4567 or mail bob@example.com, see www.example.com/x today");
    // The annotation runs on its own thread and comes back through the ordered broadcast.
    Map<String, Intent> byText = new HashMap<>();
    for (int i = 0; i < 100 && byText.size() < 3; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
      Spanned text = (Spanned) message.getText();
      for (IntentSpan span : text.getSpans(0, text.length(), IntentSpan.class)) {
        byText.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(),
            (Intent) span.intentEntries.get(0)[0]);
      }
    }
    assertEquals(Intent.ACTION_CALL, byText.get("555-123-4567").getAction());
    assertEquals("tel:555-123-4567", byText.get("555-123-4567").getDataString());
    assertEquals(Intent.ACTION_SENDTO, byText.get("bob@example.com").getAction());
    assertEquals("bob@example.com", byText.get("bob@example.com").getData().getSchemeSpecificPart());
    Intent link = byText.get("www.example.com/x");
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("http://www.example.com/x", link.getDataString());

    // With a browser installed, a tap on the link starts it.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.example.browser";
    browser.activityInfo.name = "org.example.browser.Browser";
    Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(link, browser);
    Spanned text = (Spanned) message.getText();
    for (IntentSpan span : text.getSpans(0, text.length(), IntentSpan.class)) {
      if (span.intentEntries.get(0)[0] == link) span.onClick(message);
    }
    assertEquals("http://www.example.com/x", Shadows.shadowOf(chat).getNextStartedActivity().getDataString());
  }

  @Test
  public void addressInAWebPageBecomesAMailAction() throws Exception {
    Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
    Annotator.annotators = null;
    AnnotatedWebView page = new AnnotatedWebView(chat);
    WebViewAnnotationProcessor processor =
        (WebViewAnnotationProcessor) Shadows.shadowOf(page).getJavascriptInterface("annotatorCallback");
    // What the page's script hands over once loaded: its text nodes.
    processor.callback(new String[] {"write to bob@example.com"});
    String script = null;
    for (int i = 0; i < 100 && (script == null || !script.contains("annotator.create")); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
      script = Shadows.shadowOf(page).getLastLoadedUrl();
    }
    java.util.regex.Matcher anchor = java.util.regex.Pattern
        .compile("annotatorCallback.onClick\\((\\d+)\\);'>bob@example.com</a>").matcher(script);
    assertEquals(script, true, anchor.find());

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
}
