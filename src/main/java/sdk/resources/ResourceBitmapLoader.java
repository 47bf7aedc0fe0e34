/*
 * Opens a file bundled on the classpath and decodes it into a Bitmap, returning null when the
 * stream is missing or reading fails.
 */
package sdk.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.logging.AppLogger;

import java.io.InputStream;

public class ResourceBitmapLoader {

	public static final String TAG = "a";
	
	public static Bitmap loadBitmap(String resourceName) {
		String locationString = "/com/zalrenex/maas360sdk/resources";
		// Only this name appends blank_lock.png; any other name opens the bare resource folder
		// path.
		if("app_multiwindow_locked_key".equals(resourceName)){
			locationString = locationString + "/" + "blank_lock.png";
		}
		
		try{
			InputStream sdkStream = ResourceBitmapLoader.class.getResourceAsStream(locationString);
			if (sdkStream == null) {
				AppLogger.logDebug(TAG, "SDK stream not found");
			} else {
				Bitmap bitmap = BitmapFactory
						.decodeStream(sdkStream);
				try {
					sdkStream.close();
				} catch (Exception closeEx) {
					AppLogger.logError(TAG, "Exception closing SDK stream");
				}
				return bitmap;
			}
		}catch(Exception ex){
			AppLogger.logError(TAG, "Exception in SDK stream");
		}
		return null;
	}

}
