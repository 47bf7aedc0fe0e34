package auth.saml;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.CloudHosts;
import host.Launcher;

/**
 * From the launcher: a cloud account (provisioned for webchat.cloud.test) logs in through the six steps: the
 * user info and auth endpoint at apps.cloud.test, the provider's simple form with the password, the SAML login with
 * the sign-in cookies, the SAMLResponse posted to webchat, and the login by token; it reaches the contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
    private CloudHosts cloud;

    @Before
    public void start() throws Exception {
        cloud = new CloudHosts();
    }

    @After
    public void stop() throws Exception {
        cloud.stop();
    }

    /** The cloud community from its provisioning link; the user name, then the password when the screen asks. */
    static Activity login(Launcher launcher, String password) throws InterruptedException {
        Activity login = launcher.open("sametime://alice@webchat.cloud.test?action=SetSmartCloudCommunity&communityName=Cloud");
        ((TextView) login.findViewById(id(login, "id", "username"))).setText("alice");
        ((Button) login.findViewById(id(login, "id", "login_button"))).performClick();
        await("the password field", () -> login.findViewById(id(login, "id", "password")).getVisibility() == View.VISIBLE);
        ((TextView) login.findViewById(id(login, "id", "password"))).setText(password);
        ((Button) login.findViewById(id(login, "id", "login_button"))).performClick();
        return login;
    }

    @Test
    public void cloudAccountLogsInThroughTheSixSteps() throws Exception {
        Launcher launcher = new Launcher();
        Activity login = login(launcher, "alice-pw");
        await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
        Activity main = launcher.follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
        await("alice's groups", () -> shows(main.getWindow().getDecorView(), "Team"));
    }
}
