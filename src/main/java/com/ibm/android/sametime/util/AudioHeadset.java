/*
 * Routes call audio between the speakerphone, a wired headset and a Bluetooth headset.
 * initCallAudioMode registers this object for headset plug and Bluetooth headset broadcasts,
 * records the speakerphone state, and switches to Bluetooth at once if a headset is connected.
 * onReceive then tracks both connection flags and moves the audio on each change.
 * uninitCallAudioMode stops SCO, restores the speakerphone and unregisters. The registered flag,
 * guarded by lock, turns repeated init or uninit calls into no-ops.
 */
package com.ibm.android.sametime.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.session.SametimeSession;
import app.log.AppLogger;

public class AudioHeadset extends BroadcastReceiver {
	public final Context context;
	
	public final Object lock;
	/**
	 * True from a successful registerReceiver until unregisterHeadsetReceiver runs; it gates both
	 * init and uninit.
	 */
	public boolean registered;
	
	// buffered audio session properties:

	public boolean bluetoothConnected;	
	/**
	 * Changed only by non-sticky plug broadcasts, so it stays false until a plug or unplug happens
	 * after registration.
	 */
	public boolean wiredConnected;
	
	/**
	 * Null until initCallAudioMode runs; the routing, SCO and logging code assumes it is set.
	 */
	public AudioManager audioManager;
	/**
	 * Taken at init and again each time a headset connects, and written back to the speaker when
	 * the headset goes away.
	 */
	public boolean speakerphoneWasOn;
	
	
	public AudioHeadset(Context context) {
		this.context = context;
		this.lock = new Object();
	}

	/**
	 * Registers for headset events and routes the audio to a connected Bluetooth headset.
	 */
	public void initCallAudioMode() {
		synchronized (this.lock) {
			if (this.registered) {
				AppLogger.fine("HeadsetConnection: initCallAudioMode ignored, already in CallAudioMode");
				return;
			}
			
			this.audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
			if (this.audioManager == null) {
				AppLogger.fine("HeadsetConnection: no AudioManager");
				// Returns without registering, so registered stays false and uninitCallAudioMode
				// does nothing.
				return;
			}
			
			this.speakerphoneWasOn = this.audioManager.isSpeakerphoneOn();
			
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			this.context.registerReceiver(this, intentFilter);
			this.registered = true;			
			AppLogger.fine("HeadsetConnection: registered BroadcastReceiver: %s", this);
			
			// The initial Bluetooth state is queried directly rather than waiting for a broadcast.
			this.bluetoothConnected = this.isBluetoothHeadsetConnected();
			AppLogger.fine("HeadsetConnection: isBluetoothHeadsetConnected = %b", this.bluetoothConnected);

			if (this.bluetoothConnected) {
				this.applyHeadsetRouting(true);
				this.setBluetoothSco(true);
			}
		}
	}

	public boolean isBluetoothHeadsetConnected() {
		final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		// All four conditions must hold: an adapter exists, it is enabled, at least one device is
		// bonded, and the headset profile reports connected.
		return bta != null && bta.isEnabled() && !bta.getBondedDevices().isEmpty() && bta.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}
	
	/**
	 * Restores the previous audio state and unregisters the receiver.
	 */
	public void uninitCallAudioMode() {
		synchronized (this.lock) {
			if (!this.registered) {
				AppLogger.fine("HeadsetConnection: uninitCallAudioMode ignored, not in CallAudioMode");
				return;
			}

			if (this.bluetoothConnected) {
				this.setBluetoothSco(false);
			}
			// While a headset is still connected the speaker stays off. Otherwise the speaker
			// state from init or from the last headset connect is restored.
			if (!this.bluetoothConnected && !this.wiredConnected) {
				this.audioManager.setSpeakerphoneOn(this.speakerphoneWasOn);
			}

			this.unregisterHeadsetReceiver();
		}
	}
	
	/**
	 * Also called from onReceive. The finally block clears the flag even if unregisterReceiver
	 * throws, so a later init can register again.
	 */
	public final void unregisterHeadsetReceiver() {
		synchronized (this.lock) {
			if (!this.registered) {
				AppLogger.fine("HeadsetConnection: uninitCallAudioMode ignored, not in CallAudioMode");
				return;
			}
			try {
				AppLogger.fine("HeadsetConnection: unregister BroadcastReceiver: %s", this);
				this.context.unregisterReceiver(this);
			} catch (Exception e) {
				AppLogger.error(e, "HeadsetConnection: unregisterReceiver");
			} finally {
				this.registered = false;
			}
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		AppLogger.fine("HeadsetConnection: received event: %s", action);
		
		final SametimeSession session = SametimeSession.getCurrent();
		// A session that has ended or uses another context makes the receiver unregister itself
		// and ignore the event.
		if (session == null || session.getContext() != this.context) {
			AppLogger.fine("HeadsetConnection: SametimeSession terminated or changed");
			this.unregisterHeadsetReceiver();
			return;
		}
		
		// The sticky broadcast delivered at registration is skipped. A state extra of 1 means
		// plugged; any other value means unplugged.
		if (Intent.ACTION_HEADSET_PLUG.equals(action) && !isInitialStickyBroadcast()) {
			this.wiredConnected = (intent.getIntExtra("state", 0) == 1);
			AppLogger.fine("HeadsetConnection: wired headset connected: %b", this.wiredConnected);
			// A connected Bluetooth headset takes precedence, so wired changes leave the routing
			// alone while it is connected.
			if (!this.bluetoothConnected) {
				this.applyHeadsetRouting(this.wiredConnected);
			}
		} else if (!Intent.ACTION_HEADSET_PLUG.equals(action)) {
			final boolean wasConnected = this.bluetoothConnected;
			final int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0);
			// Every state other than the two disconnected values counts as connected, so a
			// connecting state already sets the flag to true. A missing extra defaults to 0, which
			// is STATE_DISCONNECTED.
			this.bluetoothConnected = (newState != BluetoothHeadset.STATE_DISCONNECTED && newState != BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
			AppLogger.fine("HeadsetConnection: bluetooth headset connected: %b", this.bluetoothConnected);
			// A connect routes audio to the headset and starts SCO; a disconnect restores the
			// speakerphone and stops SCO (uninitCallAudioMode no longer sees the headset then).
			if (!this.wiredConnected && wasConnected != this.bluetoothConnected) {
				this.applyHeadsetRouting(this.bluetoothConnected);
			}
			this.setBluetoothSco(this.bluetoothConnected);
		}

		//Log the status
		AppLogger.fine("HeadsetConnection: wired: %b, bluetooth: %b, a2dp: %b, sco: %b, speaker status changed from %b to %b",
				this.wiredConnected, this.bluetoothConnected,
				this.audioManager.isBluetoothA2dpOn(), this.audioManager.isBluetoothScoOn(),
				this.speakerphoneWasOn, this.audioManager.isSpeakerphoneOn());
	}

	public final void applyHeadsetRouting(boolean headsetConnected) {
		if (headsetConnected) {
			this.speakerphoneWasOn = this.audioManager.isSpeakerphoneOn();
			this.audioManager.setSpeakerphoneOn(false); 
		} else {
			this.audioManager.setSpeakerphoneOn(this.speakerphoneWasOn);
			// On disconnect the mode becomes MODE_NORMAL if the speaker was on and
			// MODE_IN_COMMUNICATION otherwise.
			this.audioManager.setMode(this.speakerphoneWasOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
		}
	}
	
	public void setBluetoothSco(boolean state) {		
		try{
			AppLogger.fine("HeadsetConnection: setting Bluetooth state to %b", state);
			if (state) {
				// enable the use of Bluetooth SCO
				AppLogger.fine("HeadsetConnection: starting SCO");
				this.audioManager.setMode(AudioManager.MODE_IN_CALL);
				this.audioManager.startBluetoothSco();
			} else {
				// Stopping SCO leaves the audio mode unchanged.
				this.audioManager.stopBluetoothSco();
			}
		} catch (Exception e) {
			AppLogger.error(e, "HeadsetConnection: setBluetoothState: %b", state);
		}
	}

}
