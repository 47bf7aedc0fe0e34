/*
 * Shows the current session's favorite list in a ListView and keeps it up to date. Buddy-list
 * callbacks and onEvent post numeric message codes, and handleMessage turns most of them into
 * refreshAdapter() calls. A preference change to the contact-photo setting refreshes the list
 * directly on the UI thread. A long press builds a context menu for one person, and
 * onContextItemSelected sends its item ids to rename, remove, announcement, voice call or video
 * call. On a tablet the tab also shows a heading, trims some options-menu items and can check one
 * row when given a person id.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AppLogger;
import app.prefs.ContactListAdapter;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.CallUtils;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AnnouncementView;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.Set;

/**
 * Favorites tab. It is registered with the navigator from onCreate() until onDestroy(), and with the buddy list
 * from onStart() until onStop(); each add must keep its matching remove.
 */
public class FavoriteViewFragment extends BaseEventFragment implements GroupListener.PersonListener, OnSharedPreferenceChangeListener
{
    /**
     * Built in onCreateView and null before then, which is why refreshAdapter, onCreateContextMenu
     * and onListItemClick test it first.
     */
    public ContactListAdapter adapter = null;

    public FavoriteViewFragment()
    {
    }

    /**
     * Takes no arguments, because the list content is read from the current session when the view
     * is created.
     */
    public static FavoriteViewFragment newInstance()
    {
        return new FavoriteViewFragment();
    }

    /**
     * Does nothing until onCreateView has built the adapter.
     */
    public void refreshAdapter()
    {
        if ( this.adapter != null ) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        AppLogger.traceEntry();

        // The layout is inflated with attachToRoot false, because the fragment machinery adds the
        // returned view to the container itself.
        LinearLayout layout = (LinearLayout) inflater.inflate( R.layout.contactsview, container, false );
        TextView textView = (TextView) layout.findViewById( R.id.group_text );

        // On a phone the heading is removed from the layout, not just hidden, so it takes no
        // space.
        if ( !isTablet ) {
            layout.removeView( textView );
        } else {
            textView.setText( R.string.TAB_FAVORITE );
            textView.setTypeface( textView.getTypeface(), Typeface.BOLD );
            textView.setTextSize( 21 );
            textView.setVisibility( View.VISIBLE );
        }

        final SametimeSession session = SametimeSession.getCurrent();
        // With no current session the adapter is still created, but it is given a null group.
        final Group favoriteList = (session != null) ? session.getConversations().getFavoriteList() : null;
        this.adapter = new ContactListAdapter( getActivity(), favoriteList, false, true );
        setListAdapter( this.adapter );

        return layout;
    }

    /**
     * Refreshes only when the tab becomes visible again; hiding it does nothing.
     */
    @Override
    public void onHiddenChanged( boolean hidden )
    {
        if ( !hidden ) {
            refreshAdapter();
        }
    }

    public void selectPerson( String id )
    {
        // Acts only on a tablet and when isVisible() is true; otherwise the id is dropped
        // silently.
        if ( isTablet && isVisible() ) {
            // handleMessage's case 16 reads this id from the message payload and only acts when it
            // is a String.
            sendMessage( 16, 0, 0, id );
        }
    }

    /**
     * The toast and message 45 appear only when removeFavorite returns true; message 45 reaches
     * the refresh branch in handleMessage.
     */
    private void removeFromFavorites( Person person )
    {
        AppLogger.fine( "remove %s", person );

        final BuddyListManager buddyList = getContactList();
        if ( buddyList != null ) {
            // A false result is logged as an empty favorite list and leaves the UI unchanged.
            if ( buddyList.removeFavorite( person ) ) {
                final String msg = getString( R.string.MSG_REMOVE_FROM_FAVORITE, SametimeApplication.getBidiTextHelper().formatCurrent( person.getName() ) );
                showToast( msg, 0 );
                sendMessage( 45 );
            } else {
                AppLogger.fine( "Favorite List empty!" );
            }
        } else {
            AppLogger.fine( "SametimeSession is null" );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Balances the addListener in onCreate(); without it the navigator would keep calling a destroyed
        // fragment.
        getSametimePreferences().unregisterListener( this );
    }

    @Override
    public void onEvent( int code )
    {
        // Only event code 0 is handled; it becomes message 1, which handleMessage treats as a
        // refresh. All other codes are ignored.
        switch ( code ) {
            case 0:
                sendMessage( 1 );
                break;
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        AppLogger.traceEntry();

        super.onActivityCreated( savedInstanceState );

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu below would not be called for
        // this fragment.
        this.setHasOptionsMenu(true);

        final ListView list = getListView();
        // Single-choice mode lets setItemChecked in handleMessage and selectItem mark exactly one
        // row at a time.
        list.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        list.setBackgroundResource( R.drawable.list_background_right_shadow );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        final ListView list = getListView();
        // Pairs with registerForContextMenu in onResume, so long presses open a menu only while
        // the fragment is resumed.
        this.unregisterForContextMenu( list );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Paired with unregisterListener in onDestroy, so preference changes keep arriving even
        // while the fragment is stopped.
        getSametimePreferences().registerListener( this );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.refreshAdapter();

        registerForContextMenu( getListView() );
    }

    @Override
    public void onStart()
    {
        super.onStart();
        BuddyListManager buddyList = getContactList();
        if ( buddyList != null ) {
            // If getContactList() is null here, nothing is registered, and onStop() then has nothing
            // to remove.
            buddyList.addListener( this );
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BuddyListManager buddyList = getContactList();
        if ( buddyList != null ) {
            buddyList.removeListener( this );
        }
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenuInfo menuInfo )
    {
        // Without an adapter no menu is built, so a long press shows nothing.
        if ( this.adapter == null ) {
            AppLogger.fine( "adapter is null" );
            return;
        }

        final Person selectedPerson;
        {
            // The cast relies on the list view supplying AdapterContextMenuInfo, as it does for
            // views registered through registerForContextMenu.
            final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            selectedPerson = (Person) this.adapter.getItem( info.position );
        }

        if ( selectedPerson == null ) {
            AppLogger.fine( "selectedPerson is null" );
            return;
        }

        // A missing photo only triggers an update request; the header icon below is still drawn
        // from the data the person holds now.
        if ( selectedPerson.getPhoto() == null ) {
            selectedPerson.requestUpdate();
        }

        Activity activity = getActivity();
        menu.setHeaderIcon( BitmapUtils.createContactDrawable( activity, selectedPerson, 12 ) );
        String title = SametimeApplication.getBidiTextHelper().formatCurrent( selectedPerson.getName() );
        menu.setHeaderTitle( title );

        // With no context, both call items are left out, while rename and remove are still
        // offered.
        Context context = BaseEventFragment.getSametimeContext();
        if ( context != null ) {
            if ( AvCallUtils.canVoiceChat( selectedPerson, context ) )
                menu.add( 1, R.id.menu_call_item, 2, R.string.MENU_AUDIO_CHAT );
            if ( AvCallUtils.canStartAvChatWith( selectedPerson ) )
                menu.add( 1, R.id.menu_video_chat_item, 3, R.string.MENU_VIDEO_CHAT );
        }
        // Rename and remove are added for every person, in group 2, after the call items of group
        // 1.
        menu.add( 2, R.id.menu_contact_options_contact_rename, 3, R.string.MENU_CONTACT_RENAME );
        menu.add( 2, R.id.menu_contact_options_remove_favorite, 4, R.string.MENU_REMOVE_FROM_FAVORITE );

        // Online persons also get the announcement item; its order of 1 places it before the call
        // items in group 1.
        if ( selectedPerson.isOnline() ) {
            menu.add( 1, R.id.menu_announcement_item, 1, R.string.LABEL_ANNOUNCEMENT );
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, final String key )
    {
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Only the displayContactsPhoto key causes a refresh; changes to any other key are
                // ignored.
                switch ( key ) {
                    case "displayContactsPhoto":
                        FavoriteViewFragment.this.refreshAdapter();
                        break;
                }
            }
        };

        // With no activity the runnable is never run, so the change is dropped and only logged.
        final Activity activity = getActivity();
        if ( activity != null ) {
            activity.runOnUiThread( runnable );
        } else {
            AppLogger.fine( "FavoriteViewFragment.onSharedPreferenceChanged cannot execute runnable, null activity" );
        }
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu )
    {
        final Activity activity = getActivity();
        // clear the menu while the navigation drawer is open
        if ( activity instanceof ChatDrawerMain && ( (ChatDrawerMain) activity ).isDrawerOpen() ) {
            menu.clear();
        }
    }

    @Override
    public void onPersonRemoved( Person group )
    {
        // Removed or changed persons trigger message 8, and so a refresh, only when isWatched() is
        // true.
        if ( group.isWatched() ) {
            sendMessage( 8 );
        }
    }

    @Override
    public void onPersonChanged( Person group )
    {
        if ( group.isWatched() ) {
            sendMessage( 8 );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuAction )
    {
        Person selectedPerson;

        final ContextMenuInfo menuInfo = menuAction.getMenuInfo();
        // Anything other than an AdapterContextMenuInfo carries no list position, so the item is
        // left unhandled.
        if ( !( menuInfo instanceof AdapterContextMenuInfo ) ) {
            AppLogger.fine( "bad menuInfo: ", menuInfo );
            return false;
        }

        {
            final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            selectedPerson = (Person) this.adapter.getItem( info.position );
        }

        if ( selectedPerson == null ) {
            AppLogger.fine( "selectedPerson is null" );
            return false;
        }

        AppLogger.fine( menuAction.toString() );
        // Each of the five known ids returns true; any other id falls through to the final false.
        switch ( menuAction.getItemId() ) {
            case R.id.menu_contact_options_contact_rename:
                PersonDialogFragment.showForPerson( 5, this, selectedPerson );
                return true;
            case R.id.menu_contact_options_remove_favorite:
                removeFromFavorites( selectedPerson );
                return true;
            case R.id.menu_announcement_item:
                AnnouncementView.start( getActivity(), selectedPerson.getId(), null );
                return true;
            case R.id.menu_call_item:
                CallUtils.startCallTo( selectedPerson, this );
                return true;
            case R.id.menu_video_chat_item:
                CallUtils.startVideoCall( selectedPerson.getId(), this.getActivity() );
                return true;
            default:
                // nothing consumed this call
        }

        // Returning false lets other fragments or the activity handle the item.
        return false;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        // On a tablet, the add, group chat and announcement actions are removed from the
        // options menu while this tab is shown.
        if ( isTablet ) {
            // Each item is looked up before removeItem, so a menu that lacks the item is left as
            // it is.
            MenuItem searchPeople = menu.findItem( R.id.menu_add_item );
            if ( searchPeople != null ) {
                menu.removeItem( R.id.menu_add_item );
            }
            MenuItem createGroupChat = menu.findItem( R.id.menu_start_group_chat );
            if ( createGroupChat != null ) {
                menu.removeItem( R.id.menu_start_group_chat );
            }
            MenuItem sendAnnouncement = menu.findItem( R.id.menu_announcement_item );
            if ( sendAnnouncement != null ) {
                menu.removeItem( R.id.menu_announcement_item );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Always false, so every options item is left for the activity or other fragments to
        // handle.
        return false;
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id )
    {
        super.onListItemClick( l, v, position, id );

        if ( this.adapter == null ) {
            AppLogger.fine( "exiting due to adapter being null" );
            return;
        }
        // A null item at this position does nothing.
        final Person person = (Person) this.adapter.getItem( position );
        if ( person != null ) {
            AppLogger.fine( "person selected" );
            final Activity activity = getActivity();
            // The user view opens only when the host is a SametimeMain; any other activity ignores
            // the click.
            if ( activity instanceof SametimeMain ) {
                ( (SametimeMain) activity ).showUserFragment( person, this );
            }
        }
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        // Codes 1, 5, 8 and 13, and also 44 and 45 below, all end in the same adapter refresh.
        switch ( msg.what ) {
            case 1:
            case 5:
            case 8:
            case 13:
                AppLogger.fine( "refreshing list" );
                refreshAdapter();
                return true;
            case 16:
                // Code 16 is reported handled even when it is ignored because this is not a tablet,
                // isVisible() is false or the payload is not a String.
                if ( isTablet && isVisible() ) {
                    if ( msg.obj instanceof String ) {
                        final String id = (String) msg.obj;
                        final ListView list = getListView();
                        // Old choices are cleared first, so no row stays checked if the id matches
                        // no one.
                        list.clearChoices();
                        AppLogger.fine( "selecting %s", id );
                        // The scan is linear and stops at the first Person whose id equals the
                        // payload. For example, if that person is at index 3, only row 3 ends up
                        // checked.
                        for ( int i = 0; i < this.adapter.getCount(); ++i ) {
                            Object obj = this.adapter.getItem( i );
                            if ( obj instanceof Person && ( (Person) obj ).getId().equals( id ) ) {
                                list.setItemChecked( i, true );
                                break;
                            }
                        }
                        // Notifies the adapter so the rows redraw with the new checked state.
                        this.adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 44:
            case 45:
                AppLogger.fine( "refreshing list" );
                refreshAdapter();
                return true;
        }
        // Codes not listed above return false, so they are left to other handlers.
        return false;
    }

    @Override
    public void onPersonsAdded( Set persons )
    {
        // Elements of the raw Set are cast to Person. The first watched person triggers a single
        // sendMessage(8) for the whole batch.
        for ( Object oObj : persons ) {
            final Person person = (Person) oObj;
            if ( person.isWatched() ) {
                sendMessage( 8 );
                break;
            }
        }
    }

    @Override
    public void onPersonAdded( Person person )
    {
        // A null person is logged as a failed rename.
        AppLogger.fine( "%s", ( person != null ) ? person : "rename failed!" );
        // A null person is logged as a failed rename and gets sendMessage(6); a watched one gets sendMessage(5).
        if ( person == null ) {
            sendMessage( 6 );
        } else if ( person.isWatched() ) {
            sendMessage( 5 );
        }
    }

    /** Checks the favorite at this list position. */
    public void selectItem(int position) {
        // Does nothing while the fragment is not visible.
        if (isVisible()) {
            getListView().setItemChecked(position, true);
        }
    }
}
