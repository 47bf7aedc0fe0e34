/*
 * Connects an account type to the Android account framework. The nested service hands the
 * framework the binder of a new authenticator on each bind. Adding an account is answered with an
 * intent that opens the launcher activity instead of a finished result. Every other authenticator
 * request returns null.
 */
package com.ibm.android.sametime;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Handler for all Sametime accounts.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	public Context context;

	public AccountAuthenticator(final Context context) {
		super( context );
		this.context = context;
	}

	@Override
	public Bundle addAccount(
		final AccountAuthenticatorResponse response,
		final String accountType,
		final String authTokenType,
		final String[] requiredFeatures,
		final Bundle options) throws NetworkErrorException
	{
		final Bundle result = new Bundle();
		// A bundle holding an intent under the "intent" key tells the framework to start that
		// activity rather than wait for a result; the response object travels in the intent's
		// extras so the answer can go back through it.
		final Intent intent = new Intent( context, SametimeLauncherActivity.class );
		intent.setAction( "com.ibm.android.sametime.ADD_ACCOUNT" );
		intent.putExtra( "accountAuthenticatorResponse", response );
		result.putParcelable( "intent", intent );

		return result;
	}

	@Override
	public Bundle confirmCredentials(
		final AccountAuthenticatorResponse response,
		final Account account,
		final Bundle options) throws NetworkErrorException
	{
		return null;
	}

	@Override
	public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
		// We don't do anything here.

		return null;
	}

	@Override
	public Bundle getAuthToken(
		final AccountAuthenticatorResponse response,
		final Account account,
		final String authTokenType,
		final Bundle options) throws NetworkErrorException
	{
		return null;
	}

	@Override
	public String getAuthTokenLabel(final String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(
		final AccountAuthenticatorResponse response,
		final Account account,
		final String[] features) throws NetworkErrorException
	{
		return null;
	}

	@Override
	public Bundle updateCredentials(
		final AccountAuthenticatorResponse response,
		final Account account,
		final String authTokenType,
		final Bundle options) throws NetworkErrorException
	{
		return null;
	}

	public static class AuthenticatorService extends Service {

		@Override
		public IBinder onBind(final Intent intent) {
			// Each bind builds a new authenticator around the service's own context and returns
			// that authenticator's binder.
			return new AccountAuthenticator( this ).getIBinder();
		}

	}

}
