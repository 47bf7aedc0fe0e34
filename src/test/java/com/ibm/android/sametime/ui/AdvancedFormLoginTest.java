package com.ibm.android.sametime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import androidx.fragment.app.FragmentActivity;
import app.device.AdvancedFormLauncher;
import java.util.List;
import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J22: the advanced form login returns the sign-in cookies once the provider has set them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFormLoginTest {

  @Test
  public void formReturnsThePdCookiesForTheEndpoint() {
    String endpoint = "https://idp.example.com:9443/pkmslogin.form?authType=advancedForm";
    FragmentActivity login = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    AdvancedFormLauncher.startAdvancedForm(login, null, endpoint);
    Intent form = shadowOf(login).getNextStartedActivityForResult().intent;

    ActivityController<SametimeAdvancedFormActivity> controller =
        Robolectric.buildActivity(SametimeAdvancedFormActivity.class, form).setup();
    SametimeAdvancedFormActivity activity = controller.get();
    assertEquals(endpoint, shadowOf(activity.webView).getLastLoadedUrl());

    // the sign-in page itself: no cookies yet, the form stays
    activity.webViewClient.onPageFinished(activity.webView, endpoint);
    assertTrue(!activity.isFinishing());
    String next = "https://idp.example.com:9443/welcome";
    CookieManager.getInstance().setCookie(next, "PD-ID=pd-1");
    CookieManager.getInstance().setCookie(next, "PD-H-SESSION-ID=sess-2");
    CookieManager.getInstance().setCookie(next, "theme=dark");
    activity.webViewClient.onPageFinished(activity.webView, next);

    ShadowActivity shadow = shadowOf(activity);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    List<?> cookies = AdvancedFormLauncher.getAuthCookies(shadow.getResultIntent());
    assertEquals(2, cookies.size());
    for (Object o : cookies) {
      Cookie c = (Cookie) o;
      assertEquals("idp.example.com:9443", c.getDomain());
      assertEquals(c.getName().equals("PD-ID") ? "pd-1" : "sess-2", c.getValue());
    }
  }
}
