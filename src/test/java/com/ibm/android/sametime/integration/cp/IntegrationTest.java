/*
 * Acts as another app talking to this one while it is logged in to the local test server. Queries
 * and inserts go through the content resolver under ChatContract.BASE_URI. GETHANDLE yields an Id
 * that is the suffix of the PERSON, PEOPLE and UPDATEDPEOPLE paths, and GETSTINFO reports
 * connection status. A second test sends an INTEGRATION_API intent and follows it to the chat page
 * and the server. The provider is set up before each test, and the current session is cleared
 * after it.
 */
package com.ibm.android.sametime.integration.cp;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.LocalServer;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.audiochat.ui.ChatViewFragment;
import app.audiochat.ui.ContactPagerFragment;
import app.provider.ChatContract;
import app.session.SametimeSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What another app asks of this one (content provider, INTEGRATION_API) with the app logged in to the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationTest {
    /**
     * The rule runs the local server for each test; login connects to its port.
     */
    @Rule
    public final LocalServer local = new LocalServer();
    private SametimeSession session;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void startServer() throws Exception {
        // bob starts at status 1, so the first presence read can be checked against 1 and the
        // later change to 2 told apart.
        local.server.setStatus("bob", 1, "at my desk");
        // the system creates the app's providers when its process starts
        Robolectric.setupContentProvider(SametimeContentProvider.class);
    }

    @After
    public void stopServer() {
        // Clearing the session set by login makes the next test start logged out.
        SametimeSession.clearCurrent();
    }

    /** Login as the login screen starts it (see SessionLoginTest). */
    private void login(String user, String password) throws InterruptedException {
        session = host.Sessions.login(local.server.getPort(), user, password);
    }

    /**
     * Builds BASE_URI/path; an empty args array goes in as null selection args.
     */
    private Cursor query(String path, String[] columns, String selection, String... args) {
        return resolver.query(Uri.withAppendedPath(ChatContract.BASE_URI, path), columns, selection, args.length > 0 ? args : null, null);
    }

    /**
     * Reads ST_STATUS from the first row of GETSTINFO: the tests see 1 before login and 2 once
     * connected with the contact list.
     */
    private String status() {
        Cursor c = query("GETSTINFO", new String[] {"ST_STATUS"}, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void anotherAppGetsHandleStatusAndWatchedContactsWithPresence() throws Exception {
        Cursor handle = query("GETHANDLE", null, "ST_CLIENT_APP_NAME=? AND ST_CLIENT_VERSION=?", "org.example.mail", "1");
        assertTrue(handle.moveToFirst());
        String id = handle.getString(handle.getColumnIndex("Id"));
        assertEquals("1", status());
        login("alice", "alice-pw");
        // Status changes from 1 to 2 only after the login completes in the background, so the test
        // polls.
        await("connected with contact list", () -> "2".equals(status()));

        ContentValues bob = new ContentValues();
        bob.put("Id", "bob");
        // Inserting a person returns the same PERSON/<id> uri it was given.
        assertEquals(Uri.withAppendedPath(ChatContract.BASE_URI, "PERSON/" + id),
                resolver.insert(Uri.withAppendedPath(ChatContract.BASE_URI, "PERSON/" + id), bob));
        Cursor people = query("PEOPLE/" + id, new String[] {"Id", "Presence", "Name"}, null);
        assertEquals(1, people.getCount());
        people.moveToFirst();
        assertEquals("bob", people.getString(0));
        // Presence 1 is the status set in startServer.
        assertEquals(1, people.getInt(1));

        // The server-side change reaches the app later, so the test waits until the first
        // UPDATEDPEOPLE row reads Presence 2.
        local.server.setStatus("bob", 2, "away");
        await("bob's change among the updated people", () -> {
            Cursor updated = query("UPDATEDPEOPLE/" + id, new String[] {"Presence"}, null);
            return updated.moveToFirst() && updated.getInt(0) == 2;
        });
        ContentValues dave = new ContentValues();
        dave.put("Id", "dave");
        resolver.insert(Uri.withAppendedPath(ChatContract.BASE_URI, "PERSON/" + id), dave);
        // With dave also watched, the Id=? selection narrows PEOPLE to dave's row alone.
        Cursor onlyDave = query("PEOPLE/" + id, new String[] {"Id"}, "Id=?", "dave");
        assertEquals(1, onlyDave.getCount());
        onlyDave.moveToFirst();
        assertEquals("dave", onlyDave.getString(0));
    }

    @Test
    public void integrationIntentOpensTheChatWithThePersonAndSendsTheMessage() throws Exception {
        // bob connects as a plain client; the returned string names his connection for local.poll.
        String bob = local.connect("bob");
        login("alice", "alice-pw");
        await("connected with contact list", () -> "2".equals(status()));
        // The agent turns this request into an intent for IntegrationSametimeMain with TARGET 55
        // and PERSON_ID bob, as the assertions below check.
        Intent request = new Intent("com.ibm.android.sametime.INTEGRATION_API").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("IntegrationCommand", 4098).putExtra("PersonID", "bob")
                .putExtra("InitialMessage", "hello from mail").putExtra("AutoSend", true);
        SametimeIntegrationAgent agent = Robolectric.buildActivity(SametimeIntegrationAgent.class, request).setup().get();
        Intent chat = shadowOf(agent).getNextStartedActivity();
        assertEquals(IntegrationSametimeMain.class.getName(), chat.getComponent().getClassName());
        assertEquals(55, chat.getIntExtra("com.ibm.android.sametime.TARGET", -1));
        assertEquals("bob", chat.getStringExtra("com.ibm.android.sametime.PERSON_ID"));

        IntegrationSametimeMain main = Robolectric.buildActivity(IntegrationSametimeMain.class, chat).setup().get();
        // Idling lets the main activity add the drawer fragment and its chat page before the
        // fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ChatViewFragment page = ((ContactPagerFragment) main.getSupportFragmentManager().findFragmentByTag("DRAWER_FRAGMENT_TAG")).getChatFragment();
        assertEquals("bob", page.getConversationId(page.getArguments()));
        assertEquals("hello from mail", page.getArguments().getString("INITIALMESSAGE"));
        // Each poll result is appended to seen and the whole text is searched, so the message
        // counts even if it came in an earlier poll.
        StringBuilder seen = new StringBuilder();
        await("the message at bob", () -> seen.append(local.poll(bob)).indexOf("hello from mail") >= 0);
    }
}
