package host.engine;

import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the media engine (outside code that can't be had): the engine's key/value list,
 * kept as a map from key to value.
 */
@Implements(PLCM_MFW_KVList.class)
public class ShadowMfwKVList {
    private final TreeMap<Integer, String> values = new TreeMap<>();

    @Implementation
    protected void SetValue(int key, String value) { values.put(key, value); }

    @Implementation
    protected String GetValue(int key) { return values.get(key); }

    @Implementation
    protected int[] GetKeys() { return values.keySet().stream().mapToInt(Integer::intValue).toArray(); }

    @Implementation
    protected void Destroy() { values.clear(); }
}
