/*
 * Drives the app's account authenticator as the system account manager would. It binds the
 * authenticator service, calls addAccount through the binder interface, and takes the intent from
 * the result bundle. It then follows that intent with the launcher helper until a screen with a
 * username view is shown. The licence preference is marked accepted before the intent is followed.
 */
package com.ibm.android.sametime;

import static host.Launcher.id;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Launcher;

/** Adding an account of this app from the system's account settings starts the login. */
@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {
    @Test
    public void addingAnAccountStartsTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.Sessions.awaitStarted();
        // commit writes synchronously, so the accepted flag is stored before any screen the intent
        // opens reads it.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
        // the system's account manager binds the authenticator service and asks it to add an account
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.setupService(AccountAuthenticator.AuthenticatorService.class)
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        // A one-element array lets the anonymous callback hand the bundle out, since inner classes
        // can only capture effectively final locals.
        Bundle[] result = new Bundle[1];
        // The test reads result[0] straight after this call, so it relies on onResult having run
        // before addAccount returns; otherwise getParcelable below would throw a
        // NullPointerException.
        IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle bundle) {
                result[0] = bundle;
            }
            public void onRequestContinued() {
            }
            public void onError(int code, String message) {
            }
        }, app.getPackageName(), null, null, new Bundle());
        Intent intent = result[0].getParcelable("intent");
        // follow is given the intent and a check that holds once an activity has a view named
        // username, looked up by name at run time through id.
        Activity login = new Launcher().follow(intent, a -> a.findViewById(id(a, "id", "username")) != null);
        assertTrue(login.findViewById(id(login, "id", "username")).isShown());
    }
}
