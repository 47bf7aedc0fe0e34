/*
 * Callback for messages UiHandler doesn't handle itself; returns whether handled.
 */
package app.device;

import android.os.Message;

public interface MessageListener
{
    public boolean handleMessage(Message msg);
}
