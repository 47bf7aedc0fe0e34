/*
 * Checks what the SAML helper reads from identity-provider pages. A self-submitting form's hidden
 * SAMLResponse and RelayState fields become the POST to the chat server. A login form yields no
 * SAMLResponse, and fault JSON maps to an error code. The test calls parseSamlForm before reading
 * the action URL and parameters, and each test builds its own helper.
 */
package auth.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the client reads from the identity provider's pages: the SAMLResponse form, and the fault of a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class SamlFormTest {

  @Test
  public void providerPageWithSamlResponseGivesThePostToTheChatServer() {
    String page = "<html><body onload=\"document.forms[0].submit()\"><p>Signing in<br>"
        + "<form method=\"post\" action=\"https://apps.example.com/sps/saml/post\">"
        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"PHNhbWxwOlJlc3BvbnNlLz4=\">"
        + "<input type=\"hidden\" name=\"RelayState\" value=\"rs-42\">"
        + "<noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>";
    SamlHelper helper = new SamlHelper();
    assertTrue(helper.parseSamlForm(page));
    // The form posts to apps.example.com, yet the expected action is on webchat.example.com: the
    // helper changes the host and keeps the path /sps/saml/post.
    assertEquals("https://webchat.example.com/sps/saml/post", helper.buildFormActionUrl());
    // The parameters come in the order of the hidden inputs, SAMLResponse then RelayState; the
    // submit input inside noscript has a value but no name and is not among them.
    assertEquals("[SAMLResponse=PHNhbWxwOlJlc3BvbnNlLz4=, RelayState=rs-42]", helper.buildSamlPostParams().toString());
  }

  @Test
  public void loginFormIsNoSamlResponseAndAWrongPasswordFaultIsItsLoginResult() {
    SamlHelper helper = new SamlHelper();
    // This page has only user name and password inputs and no SAMLResponse, so parsing reports
    // false.
    assertFalse(helper.parseSamlForm("<form action=\"/pkmslogin.form\"><input name=\"UserName\" value=\"\">"
        + "<input type=\"password\" name=\"Password\"></form>"));
    String fault = "{\"Fault\":{\"faultCode\":\"101\",\"faultString\":\"Invalid user name or password\",\"version\":\"1.0\"}}";
    // Fault code 101 in the JSON gives error code 401, and a page with no Fault object gives 0.
    assertEquals(401, new FaultResponse(fault).getErrorCode());
    assertEquals(0, new FaultResponse("<html>Welcome</html>").getErrorCode());
  }
}
