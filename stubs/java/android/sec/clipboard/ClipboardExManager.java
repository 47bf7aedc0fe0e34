package android.sec.clipboard;

import android.content.Context;
import android.os.Handler;
import android.sec.clipboard.data.ClipboardData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for one vendor's extended clipboard service (a framework class not in the SDK): keeps
 * the clips in memory, newest first.
 */
public class ClipboardExManager {

    private final List<ClipboardData> clips = new ArrayList<ClipboardData>();

    public ClipboardExManager(Context context, Handler handler) {
    }

    public ClipboardData getData(Context context, int index) {
        return getData(index);
    }

    public synchronized ClipboardData getData(int index) {
        return index >= 0 && index < clips.size() ? clips.get(index) : null;
    }

    public synchronized boolean setData(Context context, ClipboardData data) {
        if (data == null) {
            return false;
        }
        clips.add(0, data);
        return true;
    }
}
