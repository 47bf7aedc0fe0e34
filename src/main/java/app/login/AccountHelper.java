package app.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.log.AppLogger;
import app.session.CommunityPreference;
import app.session.SametimePreferences;

import java.util.List;

/**
 * The app's accounts in the system AccountManager, one per user name: stores credentials at login, keeps the
 * server token as user data, and removes the account of a community that is removed.
 */
public class AccountHelper {

	public static final String ACCOUNT_TYPE = "com.ibm.android.sametime";

	public static AccountHelper instance;

	public final Context context;
	public final AccountManager accountManager;
	public Account[] accounts = new Account[0];

	public AccountHelper(Context context) {
		this.context = context;
		this.accountManager = AccountManager.get(context);
		refresh();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new AccountHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
	}

	public static AccountHelper getInstance() {
		return instance;
	}

	/** Reads this app's accounts again. */
	public void refresh() {
		try {
			accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		} catch (SecurityException e) {
			AppLogger.fine(e, "accounts not readable");
			accounts = new Account[0];
		}
	}

	/** The account of the user name, or null. */
	public Account getAccount(String name) {
		if (name == null) {
			return null;
		}
		for (Account account : accounts) {
			if (name.equals(account.name)) {
				return account;
			}
		}
		return null;
	}

	/** Adds the user's account, or sets its password when it exists. */
	public void storeCredentials(String username, String password) {
		Account account = getAccount(username);
		try {
			if (account == null) {
				accountManager.addAccountExplicitly(new Account(username, ACCOUNT_TYPE), password, null);
				refresh();
			} else {
				accountManager.setPassword(account, password);
			}
		} catch (SecurityException e) {
			AppLogger.fine(e, "account not stored");
		}
	}

	public void setUserData(Account account, String key, String value) {
		accountManager.setUserData(account, key, value);
	}

	public AccountManagerFuture<Bundle> requestAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		return accountManager.getAuthToken(account, authTokenType, options, activity, callback, handler);
	}

	/** Removes the account of the user of the community at that index of the community list. */
	public void removeCommunityAccount(int index) {
		List communities = SametimePreferences.getInstance().getCommunities();
		if (index < 0 || index >= communities.size()) {
			return;
		}
		Account account = getAccount(((CommunityPreference) communities.get(index)).getUserName());
		if (account != null) {
			accountManager.removeAccountExplicitly(account);
			refresh();
		}
	}

	/** A key that tells one user on one server from any other, e.g. "jane@https://chat.example.com". */
	public String createUserKey(String username, String serverUri) {
		return username + "@" + serverUri;
	}
}
