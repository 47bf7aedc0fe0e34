/*
 * Handles one bound connection to the MaaS service for one event. On connect it may authenticate
 * this app, checks the service's IPC version, finds or exchanges a shared secret per MaaS package,
 * then calls the subclass's performAction with that secret. Subclasses supply only the event type
 * and the action. Failures are reported through SdkManager. Init failures of policy events are
 * retried after a delay by RetryRunnable, and its static counts are shared by all events. The
 * connection is always unbound when onServiceConnected ends.
 */
package app.maas.binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import security.ContextProvider;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.AppLogger;
import remote.service.ipc.RemoteService;
import sdk.core.SdkManager;
import sdk.state.InterAppSecretStore;
import sdk.state.IpcCryptoUtils;
import sdk.state.MaasStatus;

/**
 * Abstract implementation of ServiceConnection interface. Implements onServiceConnected and
 * onServiceDisconnected methods
 */
public abstract class MaasServiceConnection implements ServiceConnection {

	/** Log tag. */
	public static final String LOG_TAG = MaasServiceConnection.class
			.getSimpleName();

	/**
	 * Set true on connect and false on disconnect. The NullPointerException handler reads it to
	 * tell a MaaS process that died apart from a real error.
	 */
	public boolean connected = false;
	
	/**
	 * Retrieve getEventType for specialized runnable.
	 * @return Event event type
	 */
	public abstract Event getEventType();
	
	/**
	 * Performs the event specific call on the connected MaaS service.
	 */
	public abstract void performAction(final SdkManager maasClient,
			final String sharedSecret, final RemoteService ra) throws Exception;

	/**
	 * RetryRunnable is static and uses this to reach the log tag.
	 */
	public static String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * Exchange keys with MaaS to arrive at the shared secret.
	 * 
	 * The shared secret is the secret key followed by the token returned by
	 * MaaS and the locally generated token.
	 */
	public final String exchangeKeys(final RemoteService ra) throws RemoteException {
		AppLogger.logDebug(LOG_TAG,
				"Exchanging keys to arrive at Shared Secret");

		
		// The client token is sent Base64-encoded and is also appended locally, so both tokens go
		// into the result.
		String clientToken = IpcCryptoUtils.generateToken();

		byte[] result = null;
		result = ra.keyExchange(Base64
				.encode(clientToken.getBytes(), Base64.DEFAULT));
		
		// The reply is Base64 bytes, decoded back into the server token string.
		String serverToken = new String(Base64.decode(result, Base64.DEFAULT));

		// The result is the app secret key, then the server token, then the client token. That
		// string is what gets stored per package, so changing the order changes every key stored
		// after that.
		StringBuilder sb = new StringBuilder(new String(ContextProvider
				.getSecretKey()));
		sb.append(serverToken).append(clientToken);

		return sb.toString();
	}

	/**
	 * Override onServiceConnected and we handle authentication with MaaS and
	 * key exchange. Finally invoke performAction.
	 */
	@Override
	public void onServiceConnected(final ComponentName className,
			final IBinder service) {
		AppLogger.logDebug(LOG_TAG, "Connected to MaaS app : ",
				className.getPackageName());

		// Set before any work, so a NullPointerException thrown later is treated as a real error
		// unless a disconnect has cleared the flag in the meantime.
		connected = true;
		
		// Obtain the remote service from the binder.
		RemoteService remoteService = RemoteService.Stub.asInterface(service);

		SdkManager sdkManager = null;
		try {
			// Obtain completely configured instance of SdkManager
			sdkManager = SdkManager.getInstance(true);

			// This default lets an activated SDK with a non-policy event skip authentication and
			// go straight to the key lookup.
			int authenticationResponse = MaasStatus.AUTHENTICATION_SUCCESSFUL
					.ordinal();

			// Authentication runs only when the SDK is not activated or the event is a policy
			// event.
			if (!SdkManager.isActivated()
					|| IpcCryptoUtils.isPolicyEvent(getEventType())) {
				// Send encrypted authentication material
				final byte[] secretKey = ContextProvider.getSecretKey();

				final String[] unencryptedResult = remoteService.authenticate510(
					IpcCryptoUtils.encryptBytes(secretKey, sdkManager.getAppId().getBytes()),
					IpcCryptoUtils.encryptBytes(secretKey, sdkManager.getAppKey().getBytes()),
					669);
				
				// This placeholder stays as the secret passed to onAuthFailed whenever the version
				// check rejects MaaS.
				String sharedSecret = "INVALID_SDK_VERSION"; 
				
				// an empty result means MaaS is older than 5.10
				if (unencryptedResult == null || unencryptedResult.length == 0) {
					AppLogger.logError(LOG_TAG, "MaaS360 version is less than 5.10");
					sdkManager.onAuthFailed(className.getPackageName(),
							MaasStatus.INVALID_SDK_VERSION, "INVALID_SDK_VERSION");
					return;
				} else {

					// decrypt the authentication status and the shared secret
					authenticationResponse = Integer.valueOf(
						new String(IpcCryptoUtils.decryptBytes(
							secretKey, unencryptedResult[0])));
					// Needs at least two entries. A one-entry array, or a status that is not a
					// number, throws and ends in the generic handler as UNKNOWN_ERROR.
					final String decryptedSecret = new String(IpcCryptoUtils.decryptBytes(
						secretKey, unencryptedResult[1]));
					
					// Two entries mean IPC version 510. A third entry carries JSON whose
					// IPC_LIB_VERSION replaces it, and bad JSON gives version 0, which is below
					// any positive minimum.
					int version = 510;
					if (unencryptedResult.length == 3) {					
						String authParams =
							new String(IpcCryptoUtils.decryptBytes(secretKey, unencryptedResult[2]));
						
						try {
							JSONObject unencryptedParams = new JSONObject(authParams);
							
							version = unencryptedParams.getInt("IPC_LIB_VERSION");
						} catch (JSONException e) {
							version = 0;
							AppLogger.logError(LOG_TAG, e.getMessage());
						}
						
					}
					
					sdkManager.setLogLevel(version);
								
							
					// Example: with a minimum of 600 and version 510, the status is forced to
					// INVALID_SDK_VERSION and the decrypted secret is thrown away.
					if (version < sdkManager.getSdkMode()) {
						AppLogger.logError(LOG_TAG, "MaaS360 version is: " + version + 
							" But minimum allowed MaaS version is: " + sdkManager.getSdkMode());
						authenticationResponse = MaasStatus.INVALID_SDK_VERSION.ordinal();
					} else {
						sharedSecret = decryptedSecret;
					}
					
					sdkManager.setAnalyticsEnabled(authenticationResponse == 
						MaasStatus.MAAS_NOT_OPERATIONAL.ordinal());
					
					// Only the two success statuses skip this block. Each tolerated status/event
					// pair below only logs and falls through to the key lookup and performAction.
					if (authenticationResponse != MaasStatus.AUTHENTICATION_SUCCESSFUL
							.ordinal()
							&& authenticationResponse != MaasStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED
									.ordinal()) {
		
						if (authenticationResponse == MaasStatus.MAAS_CONTAINER_BLOCKED
								.ordinal()
								&& Event.SELECTIVE_WIPE_STATUS_CHANGE == getEventType()) {
							AppLogger
									.logInfo(
											LOG_TAG,
											"Container blocked. Selective wipe status update event.");
						} else if (authenticationResponse == MaasStatus.MAAS_NOT_ENROLLED
								.ordinal()
								&& Event.REMOVE_MDM_CONTROL == getEventType()) {
							AppLogger
									.logInfo(
											LOG_TAG,
											"Container blocked. Removed MDM contol update event.");
						} else if (authenticationResponse == MaasStatus.SHARED_USER_NOT_SIGNED_IN
								.ordinal()
								&& Event.SHARED_DEVICE_LOGIN_STATUS_CHANGE == getEventType()) {
							AppLogger
									.logInfo(
											LOG_TAG,
											"Container blocked. Shared user login update event.");
						} else if (authenticationResponse != MaasStatus.MAAS_NOT_OPERATIONAL
								.ordinal()) {
							// init failures of policy events are retried later
							if (authenticationResponse < MaasStatus
									.values().length
									&& IpcCryptoUtils.isInitFailure(MaasStatus
											.values()[authenticationResponse])
									&& IpcCryptoUtils.isPolicyEvent(getEventType())) {
								// Reached only when the status index is inside MaasStatus, is an
								// init failure, and the event is a policy event. The retry is
								// posted on the main looper 5000 ms later, and the return skips
								// the key exchange and the action.
								Handler handler = new Handler(sdkManager
										.getApplicationContext()
										.getMainLooper());
								handler.postDelayed(new RetryRunnable(
										getEventType(), sdkManager),
										5000L);
								return;
							} else {
								// Authentication fails because of
								// some unknown reason.
								AppLogger
										.logError(LOG_TAG,
												sdkManager
														.getApplicationContext()
														.getPackageName(),
												" is not authorized");
								// A status index past the end of MaasStatus throws here and is
								// reported as UNKNOWN_ERROR by the generic handler.
								sdkManager
										.onAuthFailed(
												className
														.getPackageName(),
												MaasStatus
														.values()[authenticationResponse],
												sharedSecret);
								return;
							}	
						} else {
							AppLogger
									.logWarn(LOG_TAG,
											"Maas not operational as Database not ready.");
							// PIN prompts and PIN expiry notices still go ahead while MaaS is not
							// operational. Every other event stops here.
							if (Event.PROMPT_FOR_PIN != getEventType()
									&& Event.SHOW_PIN_EXPIRY_NOTIFICATION != getEventType()) {
								sdkManager.onNotOperational(
										className.getPackageName(),
										authenticationResponse);
								return;
							}
						}
					} else {
						AppLogger.logInfo(LOG_TAG, "Auth success. Status : "
								+ authenticationResponse);
					}
				}
			}
		
			// Secrets are stored per MaaS package name, so each MaaS app gets its own.
			String sharedSecretId = InterAppSecretStore
					.getKey(sdkManager.getApplicationContext(),
							className.getPackageName());
			// A new exchange happens when no secret is stored or MaaS asks for one. Otherwise the
			// stored secret is reused.
			if (TextUtils.isEmpty(sharedSecretId)
					|| authenticationResponse == MaasStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED
							.ordinal()) {
				AppLogger.logInfo(LOG_TAG, "Exchanging key.");
				sharedSecretId = exchangeKeys(remoteService);
				InterAppSecretStore.storeKey(sdkManager
						.getApplicationContext(), className.getPackageName(),
						sharedSecretId);
	
				AppLogger.logDebug(LOG_TAG,
						"Saved shared secret for ", className.getPackageName());
			} else {
				AppLogger.logDebug(LOG_TAG,
						"Found existing shared secret for ",
						className.getPackageName());
			
			} 
			
			performAction(sdkManager, sharedSecretId, remoteService);
			// Runs only after performAction returns without throwing. For INIT_SDK it clears the
			// counts of all events.
			RetryRunnable.resetRetryCount(getEventType());
		} catch (final RemoteException rEx) {
			AppLogger.logError(LOG_TAG, rEx);
			sdkManager.onAuthFailed(className.getPackageName(),
					MaasStatus.UNABLE_TO_CONNECT_MAAS, "UNABLE_TO_CONNECT");
		} catch (final MaaS360SDKNotActivatedException adexp) {
			AppLogger.logError(LOG_TAG, adexp);
			sdkManager.onAuthFailed(className.getPackageName(),
					MaasStatus.SDK_NOT_ACTIVATED, "SDK_NOT_ACTIVATED");
		} catch (final BadPaddingException badPadding) {
			// corrupt data. rebind may help!
			AppLogger.logError(LOG_TAG, badPadding);
			// All stored secrets are cleared, not only this package's, so the rebind below has to
			// run a fresh key exchange.
			InterAppSecretStore
					.clearKeys(sdkManager.getApplicationContext());
			AppLogger.logInfo(LOG_TAG, "Corrupt data. Retry connection to MaaS");
			sdkManager.connectToMaasService(MaasServiceConnection.this);
		} catch (final NullPointerException nex) {
			if (!connected) {
				AppLogger.logWarn(LOG_TAG, "MaaS may have died : ", nex.getMessage());
			} else {
				AppLogger.logError(LOG_TAG, nex);
				sdkManager.onAuthFailed(className.getPackageName(),
						MaasStatus.UNKNOWN_ERROR, "UNKNOWN_ERROR");
			}
		} catch (final Exception ex) {
			AppLogger.logError(LOG_TAG, ex);
			sdkManager.onAuthFailed(className.getPackageName(),
					MaasStatus.UNKNOWN_ERROR, "UNKNOWN_ERROR");
		} finally {
			// Runs on every path, including the early returns. Unbinding a connection that is not
			// bound throws IllegalArgumentException, which is only logged.
			try {
				sdkManager.getApplicationContext().unbindService(
						MaasServiceConnection.this);
			} catch (IllegalArgumentException ex) {
				AppLogger.logWarn(LOG_TAG, ex.getMessage());
			}
		}

	
	}

	/**
	 * Override onServiceDisconnected.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName className) {
		AppLogger.logInfo(LOG_TAG, "Disconnected service from MaaS");
		// After this, a NullPointerException still being handled is logged as MaaS having died
		// rather than reported as a failure.
		connected = false;
	}

	/**
	 * Runnable class for retrying SDK init operation.
	 */
	public static class RetryRunnable implements Runnable {
		public Event event;
		public SdkManager maasClient;

		/**
		 * Maps each Event to an Integer count of attempts. It is static and shared by every
		 * RetryRunnable, and a count lasts until resetRetryCount removes it.
		 */
		public static Map retryCounts = new HashMap();

		public RetryRunnable(final Event event, final SdkManager maasClient) {
			this.event = event;
			this.maasClient = maasClient;
		}

		public static void resetRetryCount(Event event) {
			if (Event.INIT_SDK == event) {
				retryCounts.clear();
			} else {
				retryCounts.remove(event);
			}
		}

		@Override
		public void run() {
			// Example: counts go from empty to 1, 2 … 6 over six retries, and the seventh run sees
			// 6 > 5 and stops.
			if (retryCounts.get(event) != null
					&& ((Integer) retryCounts.get(event)).intValue() > 5) {
				// no more retries, pick up from the next activation event.
				AppLogger.logError(getLogTag(), "Event " + event,
						" retry exceeded max retries count");
			} else {
				Integer retries = (Integer) retryCounts.get(event);
				int num = 0;
				if (retries == null) {
					num = 0;
				} else {
					num = retries.intValue();
				}
				retryCounts.put(event, new Integer(num + 1));

				AppLogger.logInfo(getLogTag(), "Retrying : " + event);
				// The retry uses a new EventCommand for the same event rather than the original
				// connection object.
				maasClient.connectToMaasService(new EventCommand(event, null));
			}

		}
	}
}
