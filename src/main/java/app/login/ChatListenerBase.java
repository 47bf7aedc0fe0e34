package app.login;

/**
 * Base type of the parties in a login: the proxies, the session's people and the screens that listen to
 * them. It names the ways a login can go.
 */
public interface ChatListenerBase {

	/** How the user is signed in: with name and password, or through a SAML identity provider. */
	public enum LoginFlow {
		NORMAL_FLOW,
		SAML_FLOW
	}
}
