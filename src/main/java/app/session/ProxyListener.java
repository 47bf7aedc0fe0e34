package app.session;

/**
 * This interface defines the functionality that must be defined by any object
 * acting as a listener to the CommunityProxy class
 */
public interface ProxyListener {
	/**
	 * onLoginSuccess sends result 0 with user details. notifyResult sends its code with null
	 * strings and type 0.
	 */
	public abstract void onLoginResult(int result, String userName, String userIdentity,
			int type, String avatarPath);

	public abstract void onResult(int result, String message);

	public abstract void onStateChanged(int state);

	/**
	 * reason is the connection state passed to logout, which is negative when it comes from
	 * logoff.
	 */
	public abstract void onLogout(int reason);
}
