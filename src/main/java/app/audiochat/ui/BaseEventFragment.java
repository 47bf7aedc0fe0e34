/*
 * A list-fragment base that turns listener callbacks into messages on its own UiHandler, so events
 * and updates reach that handler. It records the request code of an activity it starts, saves it
 * across recreation and matches results against it, with zero meaning none pending. Static
 * accessors reach the current session and, through BaseFragment, its person, contact list, chat
 * service and context. Queued handler messages are dropped in onStop.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;

import app.chat.ChatListManager;
import app.device.AppUtils;
import app.device.MessageListener;
import app.device.UiHandler;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

/**
 * An abstract base Fragment class implementing the communication contracts 
 * (Message/Event Listeners, Intent results).
 */
public abstract class BaseEventFragment extends ListFragment implements
        MessageListener, ChatListCallbacks {

    /**
     * Built with this fragment, so each instance has its own queue; onEvent, onUpdate and
     * sendMessage all post to it.
     */
    public final UiHandler eventDispatcher        = new UiHandler( this );

    /**
     * Unlike the flag in BaseFragment, this one is final and set when the class loads.
     * BaseFragment.setTablet doesn't change it.
     */
    public static final boolean        isTablet = SametimeApplication.isTablet();

    /**
     * 0 means nothing is pending, because isAwaitingResult only matches positive codes.
     */
    public int            activityRequestCode;

    /** Default constructor - does nothing except logging */
    public BaseEventFragment() {
        AppLogger.fine( "[%s] instance created", this );
    }

    /**
     * Null when there is no current session.
     */
    public static ChatListManager getChatListManager() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getChatListManager() : null;
    }

    public static SametimeSession getSession() {
        return SametimeSession.getCurrent();
    }

    /**
     * Each delegating accessor below returns null when there is no current session, as the
     * BaseFragment ones do.
     */
    public static Person getLocalPerson() {
        return BaseFragment.getLocalPerson();
    }

    public static BuddyListManager getContactList() {
        return BaseFragment.getContactList();
    }

    public static ChatService getChatService() {
        return BaseFragment.getChatService();
    }

    public static Context getSametimeContext() {
        return BaseFragment.getSametimeContext();
    }

    public SametimePreferences getSametimePreferences() {
        return SametimePreferences.getInstance();
    }

    @Override
    public void onEvent(int what) {
    	UiHandler dispatcher = this.eventDispatcher;
        if (dispatcher != null)
        {
        	// Uses the same unique posting as sendMessage(int), not the argument-carrying form
        	// that onUpdate uses.
        	dispatcher.sendUnique(what);
        }
        else
        {
            AppLogger.fine( "[%s] event %s not handled (handler not set)",
                    this, UiHandler.describeMessage( what ) );
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        AppLogger.fine( "[%s] onPrepareOptionsMenu", this );
        AppUtils.isMenuEmpty( menu );
    }

    @Override
    public void onDestroy() {
        AppLogger.fine( "[%s] onDestroy", this );
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AppLogger.fine( "[%s] onPause", this );
        super.onPause();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstance) {
        AppLogger.fine( "[%s] onCreate", this );
        super.onCreate( savedInstance );

        // restore any pending actions
        if ( savedInstance != null ) {
            // Bundle.getInt returns 0 for a missing key, which reads as nothing pending.
            activityRequestCode = savedInstance
                    .getInt( "WAITING_FOR_ACTIVITY_RESULT" );
        }
    }

    @Override
    public void onResume() {
        AppLogger.fine( "[%s] onResume", this );
        super.onResume();
    }

    @Override
    public void onStart() {
        AppLogger.fine( "[%s] onStart", this );
        super.onStart();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a result arriving after recreation can still be matched by isAwaitingResult.
        outState.putInt("WAITING_FOR_ACTIVITY_RESULT", activityRequestCode);
        AppLogger.fine( "[%s] onSaveInstanceState(%s)", this, outState );
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        AppLogger.fine( "[%s] onStop", this );
        if ( eventDispatcher != null ) {
            // A null token removes every queued callback and message, so events posted before the
            // stop are not handled after a restart.
            eventDispatcher.removeCallbacksAndMessages( null );
        }
        super.onStop();
    }

    public void clearActivityResult() {
        // Reset first, so isAwaitingResult turns false even when the host isn't an AbstractActivity.
        this.activityRequestCode = 0;
        FragmentActivity parent = this.getActivity();
        if ( parent instanceof AbstractActivity ) {
            AppLogger.fine( "[%s] clearActivityResult", this );
            ((AbstractActivity) parent).clearActivityResult();
        }
    }

    @Override
    public boolean isAwaitingResult(int requestCode) {
        // Example: with activityRequestCode 0, a call with 0 gives false because of the positive
        // check; with 7 stored, only 7 gives true.
        return requestCode > 0 && this.activityRequestCode == requestCode;
    }

    @Override
    public void onUpdate(int what, int arg1, int arg2, Object obj) {
    	UiHandler dispatcher = this.eventDispatcher;
        if (dispatcher != null) {
            // Passes the two ints and the object along with the event code.
            dispatcher.sendWithArgs(what, arg1, arg2, obj);
        } else {
            AppLogger.fine( "[%s] event %s not handled (handler not set)",
                    this, UiHandler.describeMessage( what ) );
        }
    }

    /** Use the <code>Toast</code> class to display a static message */
    public void showToast(int resId, int duration) {
        Activity activity = this.getActivity();
        // Nothing is shown while detached, since getActivity is null then; the toast is built from
        // the application context.
        if ( activity != null ) {
            Context context = activity.getApplicationContext();
            Toast.makeText( context, resId, duration ).show();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        AppLogger.fine( "[%s] startActivityForResult(%d, %s)", this,
                requestCode, intent );
        // Stored before launching and kept even when no activity is attached, so isAwaitingResult
        // matches the code until clearActivityResult resets it.
        this.activityRequestCode = requestCode;
        FragmentActivity parent = this.getActivity();
        if ( parent != null ) {
            // The host activity starts it, so the result comes back to the host with this same
            // request code.
            parent.startActivityForResult( intent, requestCode );
        }
    }

    public void showToast(String message, int duration) {
        // Same as the resource form but with literal text.
        Activity activity = this.getActivity();
        if ( activity != null ) {
            Context context = activity.getApplicationContext();
            Toast.makeText( context, message, duration ).show();
        }
    }

	@Override
	public boolean isConnected() {
		// Defaults: always connected, no message handled, back press not consumed.
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public boolean handleBackPressed() {
		return false;
	}


    /** Posts the event to this fragment's own handler, once while one is queued. */
    public void sendMessage(int what) {
        // No null check is needed because the field is final and set at construction.
        eventDispatcher.sendUnique(what);
    }

    /** Posts the event with its arguments to this fragment's own handler. */
    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        eventDispatcher.sendWithArgs(what, arg1, arg2, obj);
    }

}
