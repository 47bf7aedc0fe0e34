/*
 * Connects bob as a plain client and logs alice in. Bob invites her to a group chat with the topic
 * Plan, and the test checks that the invitation screen shows the topic. Joining is delivered to
 * the main screen, and bob's polled events must show alice entering; the place id read from them
 * lets bob post a message, and alice replies from the chat view. Last, alice sends a photo picked
 * from the gallery and confirmed in a dialog, and bob's events must hold an image message.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.ibm.android.sametime.ui.NwayInvitation;
import com.ibm.android.sametime.ui.SametimeMain;

import host.Launcher;
import host.LocalServer;

/** From the launcher: bob, a plain HTTP client, invites alice; the invitation screen joins her to the group chat, where she chats and sends a photo. */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationJoinTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void joinFromTheInvitationScreen() throws Exception {
        // The string returned for bob is passed to later request and poll calls to act as his
        // client.
        String bob = local.connect("bob");
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("the contact list", () -> shows(main.getWindow().getDecorView(), "Team"));
        local.request("POST", "chat/nway?inviteList=alice&topic=Plan", "", bob);

        // the invitation screen comes up over the main screen
        Activity invitation = Robolectric.buildActivity(NwayInvitation.class, Launcher.awaitStarted(NwayInvitation.class.getName())).setup().get();
        // The topic posted by bob reaches the invitation text.
        assertTrue(((TextView) invitation.findViewById(id(main, "id", "nway_text"))).getText().toString().contains("Plan"));

        // join: the main screen shows the group chat, bob sees alice enter, messages pass both ways
        invitation.findViewById(id(main, "id", "nway_join")).performClick();
        ((SametimeMain) main).onNewIntent(shadowOf(invitation).getNextStartedActivity());
        StringBuilder atBob = new StringBuilder();
        // The (?s) flag lets the dot match newlines, and [^}]* keeps userId in the same JSON
        // object as userEntered.
        await("alice enters at bob", () -> atBob.append(local.poll(bob)).toString().matches("(?s).*userEntered[^}]*\"userId\":\"alice\".*"));
        // Bob's messages must name the place id; it is read from his events.
        java.util.regex.Matcher place = java.util.regex.Pattern.compile("\"placeid\":\"([^\"]+)\"").matcher(atBob);
        assertTrue(place.find());
        local.request("POST", "chat/nway", "placeid=" + place.group(1) + "&msg=welcome", bob);
        await("bob's message in the chat view", () -> shows(main.findViewById(id(main, "id", "chat_history")), "welcome"));
        ((TextView) main.findViewById(id(main, "id", "chat_input"))).setText("thanks");
        main.findViewById(id(main, "id", "chat_buttonSend")).performClick();
        StringBuilder reply = new StringBuilder();
        await("alice's message at bob", () -> reply.append(local.poll(bob)).indexOf("thanks") >= 0);

        // a photo picked from the gallery and confirmed reaches bob as a group image (uploaded, then sent)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served by the content resolver as the photo's content.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).clickMenuItem(id(main, "id", "menu_send_from_gallery"));
        // The gallery result carries the photo URI back to the request that the menu item started.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StringBuilder image = new StringBuilder();
        // Bob's events must contain an image array before the wait ends.
        await("the image at bob", () -> image.append(local.poll(bob)).indexOf("\"image\":[") >= 0);
    }

}
