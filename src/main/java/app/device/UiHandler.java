/*
 * Delivers messages on the thread whose Looper it was created on and forwards each one to a
 * MessageListener reached through a weak reference, so a finished listener is dropped rather than
 * kept alive. Two codes are handled here by showing a toast through the listener's fragment; all
 * others go to the listener, and a false return is logged. The send helpers build messages from a
 * code, arguments, an object or a Bundle, and codes become readable names for logs through a fixed
 * table.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import app.login.ChatListenerBase;

import com.ibm.android.sametime.R;

import java.lang.ref.WeakReference;

/**
 * Handler that passes messages on the UI thread to a weakly held MessageListener.
 */
public class UiHandler extends Handler implements ChatListenerBase {
    public UiHandler(MessageListener listener) {
        // The no-argument Handler constructor binds to the current thread's Looper, so messages
        // run on the thread that creates this handler.
        super();
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast is needed because listenerRef is a raw WeakReference.
        MessageListener listener = (MessageListener) listenerRef.get();
        if (listener == null) {
            // Listener already collected: the message is dropped without logging.
            return;
        }
        String name = describeMessage(msg.what);
        AppLogger.fine("[%s] handle in UI thread: %s", listener, name);
        boolean handled = true;
        switch (msg.what) {
            // Code 6 is answered here with a fixed toast; the listener never sees it.
            case 6: // HANDLER_CONTACT_RENAME_FAILED
                int msgId = R.string.MSG_CONTACT_OPTIONS_CONTACT_RENAMED_FAILED;
                showToastFromFragment(listener, msgId, Toast.LENGTH_LONG);
                break;

            case 12: // HANDLER_SHOW_TOAST
                // arg1 is the string resource, arg2 the toast duration
                showToastFromFragment(listener, msg.arg1, msg.arg2);
                break;

            default:
                // The listener's return value only controls logging; an unhandled message is not
                // retried.
                handled = listener.handleMessage(msg);
                break;
        }
        if (!handled) {
            AppLogger.fine("[%s] did NOT handle message: %s", listener, name);
        }
    }

    public void sendUnique(int what) {
        // hasMessages sees only messages still queued, so repeated calls before the queue runs
        // collapse into one message; one already being handled doesn't count.
        if (hasMessages(what)) {
            AppLogger.fine("[%s] event %s not handled (handler has one already)", listenerRef.get(),
                    describeMessage(what));
        } else {
            sendEmptyMessage(what);
        }
    }

    public void sendWithArgs(int what, int arg1, int arg2, Object object) {
        // obtainMessage takes a recycled Message from the pool with this handler as its target.
        Message msg = obtainMessage(what, object);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        sendMessage(msg);
    }

    public void sendWithData(int what, Bundle data) {
        Message msg = obtainMessage(what);
        // Only the Bundle is attached; arg1, arg2 and obj stay unset.
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * A toast needs a Context, which only Fragment listeners can supply here; other listener types
     * are only logged, and a fragment with no activity shows nothing.
     */
    public static void showToastFromFragment(MessageListener listener, int msgId, int duration) {
        if (listener instanceof Fragment) {
            Activity activity = ((Fragment) listener).getActivity();
            if (activity != null) {
                showToast(activity.getApplicationContext(), msgId, duration);
            }
        } else {
            AppLogger.fine("invalid argument: " + listener);
        }
    }

    // shows a toast with the given string resource
    public static void showToast(Context context, int id, int duration) {
        // id must be a string resource; getString throws for an unknown id.
        CharSequence text = context.getResources().getString(id);
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Example: 12 gives "HANDLER_SHOW_TOAST[12]", while 22 gives "HANDLER_CODE_NUMBER[22]" because
     * that slot is empty.
     */
    public static String describeMessage(int handlerCode) {
        String name = getHandlerName(handlerCode);
        StringBuilder sb = new StringBuilder(50);
        sb.append(name).append('[').append(handlerCode).append(']');
        return sb.toString();
    }

    public static String getHandlerName(int handlerCode) {
        // Indices 22 and 58 are never filled, so they fall back like negative or too-large codes.
        if ((handlerCode >= 0) && (handlerCode < handlerNames.length)) {
            String name = handlerNames[handlerCode];
            if (name != null) {
                return name;
            }
        }
        return "HANDLER_CODE_NUMBER";

    }

    // the listener is held weakly
    public final WeakReference listenerRef;
    /**
     * 65 slots for codes 0 to 64, indexed by a message's what value and filled once in the static
     * block below.
     */
    public static final String [] handlerNames = new String[65];
    static {
        handlerNames[0]="HANDLER_CONNECTION_STATUS_UPDATED";
        handlerNames[1]="HANDLER_BUDDYLIST_RETREIVED";
        handlerNames[2]="HANDLER_CONTACT_ADDED";
        handlerNames[3]="HANDLER_CONTACT_INFO_UPDATED";
        handlerNames[4]="HANDLER_CONTACT_PHOTO_UPDATED";
        handlerNames[5]="HANDLER_CONTACT_RENAMED";
        handlerNames[6]="HANDLER_CONTACT_RENAME_FAILED";
        handlerNames[7]="HANDLER_CONTACT_REMOVED";
        handlerNames[8]="HANDLER_CONTACT_STATUS_UPDATED";
        handlerNames[9]="HANDLER_DISMISS_PROGRESS";
        handlerNames[10]="HANDLER_DISPLAY_VIDEO_RESULT";
        handlerNames[11]="HANDLER_DISPLAY_AUDIO_RESULT";
        handlerNames[12]="HANDLER_SHOW_TOAST";
        handlerNames[13]="HANDLER_REFRESH_LIST";
        handlerNames[14]="HANDLER_UPDATE";
        handlerNames[15]="HANDLER_UPDATE_PARICIPANT";
        handlerNames[16]="HANDLER_UPDATE_SELECTION";
        handlerNames[17]="HANDLER_UPDATE_UNREAD_COUNT";
        handlerNames[18]="HANDLER_UPDATE_CHAT_SWITCH";
        handlerNames[19]="HANDLER_QUICK_FIND_DIRECTORY";
        handlerNames[21]="HANDLER_INCOMING_MESSAGE";
        handlerNames[20]="HANDLER_INCOMING_AV";
        handlerNames[23]="HANDLER_FILE_SELECTED";
        handlerNames[24]="HANDLER_FILE_DELETED";
        handlerNames[25]="HANDLER_FILE_ALL_DELETED";
        handlerNames[26]="HANDLER_NEW_CHAT";
        handlerNames[27]="HANDLER_CLOSE_CHAT";
        handlerNames[28]="HANDLER_CLOSE_ALL_CHAT";
        handlerNames[29]="HANDLER_UPGRADE_CONF";
        handlerNames[30]="HANDLER_PARTICIPANT_JOINED";
        handlerNames[31]="HANDLER_PARTICIPANT_CLOSED";
        handlerNames[32]="HANDLER_LIST_CHANGED";
        handlerNames[33]="HANDLER_HISTORY_LOADED";
        handlerNames[34]="HANDLER_PRVNT_CHAT_HISTORY";
        handlerNames[35]="HANDLER_NEW_CONTENT";
        handlerNames[36]="HANDLER_NEW_RECEIVE";
        handlerNames[37]="HANDLER_NEW_SESSION";
        handlerNames[38]="HANDLER_START_TYPING";
        handlerNames[39]="HANDLER_STOP_TYPING";
        handlerNames[40]="HANDLER_SEND_PHOTO";
        handlerNames[41]="HANDLER_SEARCH_SUCCESS";
        handlerNames[42]="HANDLER_SEARCH_ERROR_NOTFOUND";
        handlerNames[43]="HANDLER_SEARCH_ERROR_UNKNOWN";
        handlerNames[44]="HANDLER_FAVORITE_ADDED";
        handlerNames[45]="HANDLER_FAVORITE_REMOVED";
        handlerNames[46]="HANDLER_GROUP_ADDED";
        handlerNames[47]="HANDLER_GROUP_REMOVED";
        handlerNames[48]="HANDLER_GROUP_RENAMED";
        handlerNames[49]="HANDLER_MY_STATUS";
        handlerNames[50]="HANDLER_MY_INFO";
        handlerNames[51]="HANDLER_TABTCOUNT";
        handlerNames[52]="HANDLER_CHATCONTENT";
        handlerNames[53]="HANDLER_FAVORITECONTENT";
        handlerNames[54]="HANDLER_VIEWSWITCH_CHAT";
        handlerNames[55]="HANDLER_VIEWSWITCH_BIZCARD";
        handlerNames[56]="HANDLER_VIEWSWITCH_CHATLIST";
        handlerNames[57]="HANDLER_VIEWSWITCH_CONTACT";
        handlerNames[59]="HANDLER_ERROR_LOGOUT";
        handlerNames[60]="HANDLER_FORCED_LOGOUT";
        handlerNames[61]="HANDLER_GENERAL_LOGOUT";
        handlerNames[62]="HANDLER_CONFIG_CHANGE";
        handlerNames[63]="HANDLER_CALL_RESUME";
        handlerNames[64]="HANDLER_CALL_ON_HOLD";
    }
}
