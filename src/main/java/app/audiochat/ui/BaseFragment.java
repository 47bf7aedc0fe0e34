/*
 * A fragment base that routes listener callbacks into its own UiHandler, tracks a pending activity
 * request code across recreation, and hands results and clears to the host when it is an
 * AbstractActivity. Static accessors reach the current session's managers, each returning null
 * without a session. It also builds the audio/video options menu, removing items the device cannot
 * use, and updateChatMenuItems then shows, hides, retitles and enables those items for a chosen
 * person or an n-way chat using the shared isTablet flag. Queued handler messages are dropped in
 * onStop.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;

import app.chat.AvCallManager;
import app.chat.ChatListManager;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.MessageListener;
import app.device.UiHandler;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.CommunityProxy;
import app.session.SametimePreferences;
import app.session.SametimeSession;

/**
 * An abstract base Fragment class implementing the communication contracts 
 * (Message/Event Listeners, Intent results).
 */
public abstract class BaseFragment extends Fragment implements
        MessageListener, ChatListCallbacks {

    /**
     * Built with this fragment, so each instance has its own queue; onEvent, onUpdate,
     * dispatchEvent and sendMessage post to it.
     */
    public final UiHandler eventDispatcher        = new UiHandler( this );

    /**
     * Static and not final, so it is shared by every instance. Each new instance resets it from
     * SametimeApplication.isTablet(), overwriting any value set earlier through
     * setTablet.
     */
    public static boolean        isTablet;

    /**
     * Request code of the activity this fragment waits on. 0 means nothing is pending, because
     * isAwaitingResult and deliverActivityResult only act on positive codes.
     */
    public int            activityRequestCode;

    /** Default constructor - logs the creation and re-reads the shared flag */
    public BaseFragment() {
        AppLogger.fine( "[%s] instance created", this );
        isTablet = SametimeApplication.isTablet();
    }

    /**
     * Null when there is no current session; the same holds for each static accessor below.
     */
    public static AvCallManager getAvCallManager() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getAvCallManager() : null;
    }

    public static ChatListManager getChatListManager() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getChatListManager() : null;
    }

    public static CommunityProxy getCommunityProxy() {
        SametimeSession session = SametimeSession.getCurrent();
        // The community proxy comes from the session's chat manager.
        return (session != null) ? session.getChatManager() : null;
    }

    public static SametimeSession getSession() {
        return SametimeSession.getCurrent();
    }

    public static Person getLocalPerson() {
        SametimeSession session = SametimeSession.getCurrent();
        // The local person is the session's state object.
        return (session != null) ? session.getState() : null;
    }

    public static BuddyListManager getContactList() {
        SametimeSession session = SametimeSession.getCurrent();
        // The contact list is the session's conversations object.
        return (session != null) ? session.getConversations() : null;
    }

    public static ChatService getChatService() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getChatService() : null;
    }

    public static Context getSametimeContext() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getContext() : null;
    }

    /**
     * Sets the shared flag checked when refreshing the video menu item.
     * 
     * @param tablet
     * 
     */
    public static void setTablet(boolean tablet) {
        isTablet = tablet;
    }

    @Override
    public void onEvent(int what) {
    	UiHandler dispatcher = this.eventDispatcher;
        if (dispatcher != null)
        {
        	// Unique posting, as in sendMessage(int); onUpdate and dispatchEvent use the forms
        	// that carry arguments.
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

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Inflates the full audio/video menu, then removes what the device lacks: video without
        // SIP calling, voice without a registered AV service.
        inflater.inflate( R.menu.av_menu, menu );

        if (!AvCallUtils.isSipCallAvailable()) {
            menu.removeItem( R.id.video_chat );
        }
        
        if ( ! AvCallUtils.isAvServiceRegistered( ) ) {
            menu.removeItem( R.id.voice_chat );
        } 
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

    public void deliverActivityResult() {
        FragmentActivity parent = this.getActivity();
        // Forwards only a positive pending code and only to an AbstractActivity host; the stored
        // code is not reset here.
        if ( activityRequestCode > 0
                && parent instanceof AbstractActivity ) {
            ((AbstractActivity) parent).deliverActivityResult( this, activityRequestCode );
        }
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

    public SametimePreferences getSametimePreferences() {
        return SametimePreferences.getInstance();
    };

    /**
     * Invalidate the options menu to ensure that the up-to-date content is
     * set.
     */
    public void refreshOptionsMenu() {
        Activity myActivity = this.getActivity();
        if ( myActivity != null ) {
            // Makes the host rebuild its menu, so onPrepareOptionsMenu runs again; does nothing
            // while detached.
            myActivity.invalidateOptionsMenu();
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
            dispatcher.sendWithArgs(what, arg1, arg2, obj);
        } else {
            AppLogger.fine( "[%s] event %s not handled (handler not set)",
                    this, UiHandler.describeMessage( what ) );
        }
    }

    /** Use the <code>Toast</code> class to display a static message */
    public void showToast(int resId, int duration) {
        Activity activity = this.getActivity();
        if ( activity != null ) {
            Context context = activity.getApplicationContext();
            // Nothing is shown while detached, since getActivity is null then; the toast is built
            // from the application context.
            Toast.makeText( context, resId, duration ).show();
        }
    }

    public void dispatchEvent(int what, Bundle data) {
    	UiHandler dispatcher = this.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.sendWithData(what, data );
        } else {
            AppLogger.fine( "[%s] event %s not handled (handler not set)",
                    this, UiHandler.describeMessage( what ) );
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

	/**
	 * Each item is made visible first and then hidden again for n-way chats, so a hide from an
	 * earlier call is undone once the chat is no longer n-way. Items missing from the menu, such
	 * as those removed by inflateMenu, are skipped.
	 */
	public void updateChatMenuItems(Menu menu, Person destination, boolean isNway) {
		// n-way: hide audio & video buttons, otherwise show the buttons
		MenuItem videoItem = menu.findItem( R.id.video_chat );			
        if ( videoItem != null )
        {
	        videoItem.setVisible( true );
			if ( isNway)
			{
				AppLogger.fine("Disabling video button since isNway is true");
				videoItem.setEnabled( false );
				videoItem.setVisible(false);
			}
			else
			{
				// Example: on a phone with a destination that isVideoDestination accepts, the item
				// reads as resume video and is enabled; on a tablet, or with a null destination,
				// it keeps the plain title and canStartAvChatWith decides. The null check comes
				// first so getId is never called on null.
				if (!isTablet && destination != null && AvCallUtils.isVideoDestination(destination.getId()))
				{
					videoItem.setTitle(R.string.LABEL_BIZCARD_ACTIONS_RESUME_VIDEO_CHAT);
					videoItem.setEnabled( true );
				}
				else
				{
					videoItem.setTitle(R.string.MENU_VIDEO_CHAT);
					videoItem.setEnabled( AvCallUtils.canStartAvChatWith( destination ) );				
				}
				
			}
        }

        // The voice item follows the same n-way rule as video, but its enabled state depends on
        // canVoiceChat with the session context.
        MenuItem item = menu.findItem( R.id.voice_chat );
		if ( item != null )
		{
	        item.setVisible( true );

	        if ( isNway) {
	        	AppLogger.fine("refreshActionMenu", "Disabling voice button since isNway is true");
	        	item.setEnabled(  false );
	        	item.setVisible(false);		
	        } else {
	        	Context context = BaseFragment.getSametimeContext();
	        	// Without a session context the enabled state is left as it was.
	        	if ( context != null )
	        	{
	        		item.setEnabled( AvCallUtils.canVoiceChat( destination, context ) );
	        	}

	        }
		} 
	}

	@Override
	public boolean isConnected() {
		// Defaults are always connected, never handling a message and never handling back. PagerFragment
		// overrides two of these.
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
