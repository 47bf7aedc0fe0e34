package com.ibm.android.sametime.util;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import app.device.AppUtils;
import app.log.AppLogger;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for screen on, screen off, user-present and shutdown broadcasts, and passes screen
 * changes to every registered ScreenListener.
 */
public class ScreenMonitor extends BroadcastReceiver
{
	public static ScreenMonitor instance = null;
	public final Context context;
	
	/**
	 * Zero means the screen counts as on. Otherwise it holds the wall-clock millis of the last
	 * screen-off. Only onUserPresent resets it, so a screen turned on while still locked keeps
	 * counting as off.
	 */
	public long screenOffTime;
	public final List <ScreenListener> listeners;
	
	public ScreenMonitor (Context context)
	{
		this.context = context;
		listeners = new ArrayList <ScreenListener> ();		
	}
	
	/**
	 * Each call replaces the static instance with a new receiver. An earlier instance stays
	 * registered until its own unregister() is called.
	 */
	public static void register (Context context)
	{
		instance = new ScreenMonitor (context);
		IntentFilter filter = new IntentFilter (Intent.ACTION_SCREEN_ON);
		filter.addAction (Intent.ACTION_SCREEN_OFF);
		filter.addAction (Intent.ACTION_USER_PRESENT);
		filter.addAction (Intent.ACTION_SHUTDOWN);
		context.registerReceiver (instance, filter);
		AppLogger.fine ("registered %s", instance);
	}
	
	public static ScreenMonitor getInstance()
	{
		return instance;
	}
	
	public boolean isScreenLocked()
	{
		KeyguardManager kguardMgr = (KeyguardManager)context.getSystemService (Context.KEYGUARD_SERVICE);
		boolean locked = kguardMgr.inKeyguardRestrictedInputMode();
		if (locked)
		{
			AppLogger.fine("screen is locked");
		}
		return locked;
	}
	
	/** Returns if the screen is on. 
	 * To check if it is unlocked, use isScreenLocked()
	 * @return true if the screen is on */
	public boolean isScreenOn()
	{
		return screenOffTime == 0;
	}
	
	/** Method to be invoked when the screen is turned off */
	public final void onScreenOff()
	{
		screenOffTime = System.currentTimeMillis();
		AppUtils.onScreenStateChanged (isScreenLocked());
		// Loops over a copy, so a listener that changes the list during its callback does not
		// disturb the loop.
		for (ScreenListener listener : getListenersSnapshot())
		{
			listener.onScreenChanged (false);
		}
	}
	
	/** Event when the device's screen is turned on
	 *  The device may still be locked when this event is raised */
	public final void onScreenOn()
	{
		// A screen-on behind the keyguard is only logged. The later ACTION_USER_PRESENT broadcast
		// at unlock does the work instead.
		if (isScreenLocked())
		{
			AppLogger.fine("Event for Screen On but Screen is Locked");
		}
		else
		{
			onUserPresent();
		}
	}
	
	/** Method to be invoked when the user unlocks the device via a gesture,
	 * password entry etc */
	public final void onUserPresent()
	{
		screenOffTime = 0;
		if (AppUtils.isSametimeInForeground())
		{
			AppUtils.onBecameActive();
		}
		for (ScreenListener listener : getListenersSnapshot())
		{
			listener.onScreenChanged (true);
		}
	}
	
	public void unregister()
	{
		if (context != null)
		{
			context.unregisterReceiver (this);
			AppLogger.fine ("unregistered %s", this);
		}
	}
	
	/** Returns the number of seconds the screen has been off */
	public int getScreenOffSeconds()
	{
		// Integer division truncates. For example, off at 10,000 ms and now 75,500 ms gives 65.
		// Returns 0 while screenOffTime is 0.
		return (screenOffTime > 0) ? (int)((System.currentTimeMillis() - screenOffTime) / 1000) : 0;
	}
	
	/** Wakes up the screen */
	@SuppressLint("Wakelock")
	public void wakeUpScreen()
	{
		if (!isScreenOn() && !isScreenLocked()) // Do nothing if screen is locked
		{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// The wake lock releases itself after 3 seconds. ON_AFTER_RELEASE keeps the screen lit
			// for a while after that.
			pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
			PowerManager.ON_AFTER_RELEASE, "makeScreenOnWhenNoLocked").acquire(3 * 1000);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		AppLogger.fine ("action = %s", action);
		if (Intent.ACTION_SCREEN_OFF.equals (action))
		{
			// This blocks the receiving thread for 800 ms, so screenOffTime is recorded that much
			// after the broadcast arrived.
			SystemClock.sleep (800);
			onScreenOff();
		}
		else if (Intent.ACTION_SCREEN_ON.equals (action))
		{
			onScreenOn();
		}
		else if (Intent.ACTION_USER_PRESENT.equals (action))
		{
			onUserPresent();
		}
		else if (Intent.ACTION_SHUTDOWN.equals (action))
		{
			SametimeSession session = SametimeSession.getCurrent();
			// On shutdown the status is changed only when a current session exists.
			if (session != null)
			{
				session.setOnlineStatus (-7);
			}
		}
		else
		{
			AppLogger.fine ("unexpected action: %s", action);
		}
	}
	
	/**
	 * The copy is taken while holding the listeners monitor. Code that changes the list must lock
	 * the same object for this to hold.
	 */
	public final List <ScreenListener> getListenersSnapshot ()
	{
		synchronized (listeners)
		{
			return new ArrayList <ScreenListener> (listeners);
		}
	}
	
	public interface ScreenListener
	{
		public void onScreenChanged (boolean isScreenOn);
	}
}
