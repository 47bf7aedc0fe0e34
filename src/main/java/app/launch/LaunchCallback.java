package app.launch;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

/**
 * MDM listener: receives the app config, MDM operations and allow-access changes.
 */
public interface LaunchCallback {
	
	/**
	 * Pair is raw here, so callers cast its first and second values themselves.
	 */
	Pair onConfig( Context context, Bundle bundle );
	Pair onOperation( Context context, String sAppId, Bundle bundle,
			Bundle userPrefs );
	
	void setLaunchEnabled( Context context, boolean bEnabled );

}
