package app.launch;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

/**
 * Callback that builds launch results and switches launching on or off.
 */
public interface LaunchCallback {
	
	/**
	 * Pair is raw here, so callers cast its first and second values themselves.
	 */
	Pair buildLaunchResult( Context context, Bundle bundle );
	Pair onOperation( Context context, String sAppId, Bundle bundle,
			Bundle userPrefs );
	
	void setLaunchEnabled( Context context, boolean bEnabled );

}
