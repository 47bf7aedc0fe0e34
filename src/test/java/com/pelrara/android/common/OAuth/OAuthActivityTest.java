/*
 * Starts the OAuth activity with the sign-in URL as its intent data and checks that the web view
 * loaded exactly that URL. It then hands the activity's web view client a redirect, as if
 * navigation had reached it. The client must claim the URL, and the activity must finish with
 * RESULT_OK carrying the code and state from the redirect's query.
 */
package com.pelrara.android.common.OAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The OAuth activity, started with its sign-in address, returns the code its redirect carries. */
@RunWith(RobolectricTestRunner.class)
public class OAuthActivityTest {

  @Test
  public void redirectWithCodeEndsTheActivityWithTheCode() {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), OAuthActivity.class)
        .setData(Uri.parse("https://idp.example.com/oauth/authorize?client_id=app&redirect_uri=app%3A%2F%2Fcb&state=s1"));
    OAuthActivity activity = Robolectric.buildActivity(OAuthActivity.class, start).setup().get();
    // The URL is loaded unchanged, the encoded redirect_uri included.
    assertEquals("https://idp.example.com/oauth/authorize?client_id=app&redirect_uri=app%3A%2F%2Fcb&state=s1",
        shadowOf(activity.webView).getLastLoadedUrl());

    // Returning true means the client handles the redirect itself rather than letting the web view
    // load it.
    assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "app://cb?code=c0de-7&state=s1"));

    ShadowActivity shadow = shadowOf(activity);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    assertEquals("c0de-7", shadow.getResultIntent().getStringExtra("code"));
    assertEquals("s1", shadow.getResultIntent().getStringExtra("state"));
  }
}
