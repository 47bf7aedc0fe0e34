package app.softphone.events;

import android.os.Handler;
import android.os.Message;

import app.log.AppLogger;

import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_EventQ;

import java.util.ArrayList;

/**
 * The EventQueue class implements the PLCM_MFW_EventQ interface to receive
 * the events from MFW and append them to the queue when the events occur, then
 * notifies the handler to handling them.
 */
public class EventQueue implements PLCM_MFW_EventQ {

    /**
     * Initial capacity only; the list grows as needed. Every access in AppendEvent and Notify
     * holds this list's monitor.
     */
    public final ArrayList<PLCM_MFW_Event> events = new ArrayList<PLCM_MFW_Event>(10);
    public Handler handler;

    public EventQueue(Handler handler) {
        this.handler = handler;
    }

    /**
     * Append an STPEvent to the queue
     *
     * @param event - The event reported from MFW
     */
    @Override
    public void AppendEvent(PLCM_MFW_Event event) {
        // Holding the lock keeps an append from interleaving with Notify draining the queue.
        synchronized (events) {
            events.add(event);
            AppLogger.fine("[STPEvent] AppendEvent: type: " + event.GetEventType() + "; current = " + events.size());
        }
    }

    // Notifies the handler to handling the events.
    @Override
    public void Notify() {
        synchronized (events) {
            // Drains the whole queue in arrival order, one message per event, under the lock. The
            // handler must match this what value to recognise the event.
            while (events.size() > 0) {
                Message message = new Message();
                message.obj = events.get(0);
                AppLogger.fine("[STPEvent] Notify: type is  " + events.get(0).GetEventType());
                message.what = 100000;

                handler.sendMessage(message);
                events.remove(0);
            }
        }

    }

    public void release() {
        synchronized (events) {
            StpManager manager = StpManager.getExistingInstance();
            if (manager != null) {
                PLCM_MFW_CoreHandle coreHandle = manager.getCoreHandle();
                if (coreHandle != null) {
                    // Events still queued are freed through the core handle only when a manager and
                    // core handle exist; otherwise they are just dropped. After this the handler is
                    // null, so Notify must not run again.
                    for (int i = 0; i < events.size(); i++) {
                        coreHandle.FreeEvent(events.get(i));
                    }
                }
            }
            events.clear();
            handler = null;
        }
    }
}
