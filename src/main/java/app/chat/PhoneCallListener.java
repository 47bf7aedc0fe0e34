package app.chat;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.log.AppLogger;
import app.av.callback.STAvApi;
import app.session.SametimeSession;

/**
 * Listen for phone calls and stop sametime calls when the phone goes off hook.
 * Only the shared instance is registered for phone state changes.
 */
public final class PhoneCallListener extends PhoneStateListener {
    
    /**
     * Enable / disable the use of this class for all sessions
     */
    public static void listenToPhoneState(Context context, boolean isEnabled) {
        try {
        	TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	// Skips devices with no telephony manager or phone type NONE.
        	if (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        		// Registering and unregistering with the same shared instance is what lets
        		// LISTEN_NONE remove the earlier registration.
        		manager.listen(getInstance(), isEnabled ? LISTEN_CALL_STATE: PhoneStateListener.LISTEN_NONE);
        	}
        } catch(Exception e) {
            AppLogger.fine("listenToPhoneState: %s", e);
        }
        
    }
    
    /**
     * Get the shared instance of this class.
     */
    public static PhoneCallListener getInstance() {
        return INSTANCE;
    }
    
    /**
     * Stop any current Voice or Video connections immediately.
     */
    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        try {
			// Only going off hook ends calls; ringing alone does not.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				SametimeSession session = SametimeSession.getCurrent();
				if (session != null) {
					AvCallManager manager = session.getAvCallManager();
					STAvApi avApi = manager.getVoiceClient();
					if (avApi != null && (avApi.hasActiveCall() || avApi.hasInitiatingCall())) {
						manager.endCall();
					}
				}
			}
		} catch (Exception e) {
		    // Errors, including a missing call manager, are logged so the telephony callback never
		    // throws.
		    AppLogger.fine("onCallStateChanged: %s", e);
		}
    }    
    
    public static final PhoneCallListener INSTANCE = new PhoneCallListener();

}
