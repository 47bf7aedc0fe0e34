package app.config;

import android.content.Context;

import app.log.AppLogger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Feature flags for features not yet launched to everyone, read from a JSON resource of flag names and
 * booleans, e.g. {"hasAV": true}. A flag the resource does not name is off.
 */
public class DarkLaunchConfig {

	public final Map<String, Boolean> flags = new HashMap<String, Boolean>();

	public void load(Context context, int rawId) {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			JSONObject json = new JSONObject(IOUtils.toString(in, "UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				flags.put(key, Boolean.valueOf(json.optBoolean(key)));
			}
			AppLogger.fine("dark launch flags: %s", flags);
		} catch (Exception e) {
			AppLogger.fine(e, "dark launch config not read");
		}
	}

	public boolean isEnabled(String name) {
		Boolean value = flags.get(name);
		return value != null && value.booleanValue();
	}
}
