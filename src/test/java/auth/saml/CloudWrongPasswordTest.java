package auth.saml;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.CloudHosts;
import host.Launcher;

/**
 * From the launcher: a wrong password at the cloud's identity provider. Its form comes back with the fault
 * (code 106), which the client turns into login result 406 and the login screen's "Authentication failed." dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudWrongPasswordTest {
    private CloudHosts cloud;

    @Before
    public void start() throws Exception {
        cloud = new CloudHosts();
    }

    @After
    public void stop() throws Exception {
        cloud.stop();
    }

    @Test
    public void wrongPasswordAtTheProviderShowsTheFaultsMessage() throws Exception {
        Activity login = CloudLoginTest.login(new Launcher(), "wrong");
        String expected = login.getString(id(login, "string", "AUTH_ERROR"));
        await("the fault's dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), expected);
        });
        assertEquals(0, cloud.server.sessionCount("alice"));
    }
}
