/*
 * Application that serves default shared preferences through a replaceable static provider, lets
 * MDM.instance() supply the clipboard service, and registers itself for activity lifecycle
 * callbacks so each created activity is passed to MDM.instance().activityCreated. onCreate
 * initializes logging and then calls MDM.instance().applicationInit before registering those
 * callbacks; the other lifecycle callbacks do nothing.
 */
package com.pelrara.android.common;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.log.AppLogger;

import com.pelrara.android.common.mdm.MDM;

public class LotusApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    public boolean screenMonitorInitialized = false;

    public interface PreferencesProvider
    {
        SharedPreferences getPreferences();
    }

    public static PreferencesProvider preferencesProvider;
   
    /**
     * The default provider is built lazily on the first call and keeps that first call's Context,
     * so later calls with another Context still read the first Context's default preferences. A
     * provider assigned to the static field beforehand is used instead.
     */
    public static SharedPreferences getSharedPreferences(final Context context)
    {
        if (preferencesProvider == null)
        {
            preferencesProvider = new PreferencesProvider()
                {
                    @Override
                    public SharedPreferences getPreferences()
                    {
                        return PreferenceManager.getDefaultSharedPreferences(context);
                    }
                };
        }
        return preferencesProvider.getPreferences();
    }
    
    @Override
    public Object getSystemService(String name)
    {
    	// For either clipboard name, the platform clipboard and the optional clipboardEx service
    	// are both fetched and passed to MDM.instance(); a null result falls through to the normal
    	// lookup.
    	if(name.equals("clipboard") || name.equals("clipboardEx")) {
    		Object obj = null;
    		ClipboardManager clip = (ClipboardManager)super.getSystemService("clipboard");
    		Object clipex = null;
    		// A failed clipboardEx lookup is swallowed, so the lookup still goes ahead with a null
    		// extra clipboard.
    		try{
    			clipex = super.getSystemService("clipboardEx");
    		}catch(Exception e){
    			// ignored, clipex stays null
    		}
    		obj = MDM.instance().getCustomClipboardManager(name, this, clip, clipex);
    		if(obj!=null) return obj;	
    	}
    	return super.getSystemService(name);
    }
        
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
    {
    	MDM.instance().activityCreated(activity);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The flag starts false and nothing in this class sets it, so logging is initialized here
		// unless it was set beforehand.
		if (!screenMonitorInitialized)
		{
			AppLogger.initialize (this);
		}

		MDM.instance().applicationInit(this);
		
		registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityDestroyed(Activity arg0) 
	{ 
	}

	@Override
	public void onActivityPaused(Activity arg0) 
	{
	}

	@Override
	public void onActivityResumed(Activity arg0) 
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) 
	{
	}

	@Override
	public void onActivityStarted(Activity arg0) 
	{
	}

	@Override
	public void onActivityStopped(Activity arg0) 
	{
	}

}
