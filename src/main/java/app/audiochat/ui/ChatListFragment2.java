/*
 * Lists either the open chats from the shared chat list model or the transcript files stored under
 * a per-user directory in the app's private files area, chosen by a fixed list type or by a
 * two-entry spinner. Most contact and chat model callbacks do their work by passing a numbered
 * code to sendMessage, and handleMessage reacts to those codes, usually by calling
 * ChatListAdapter.notifyDataSetChanged. That call rebuilds the adapter's items from the model,
 * else from the search results while searching, else from chatHistories, in that order. currentDir
 * moves down through list clicks and up through the back key, and reloadTranscriptFiles must
 * follow each move so chatHistories matches it. Listeners are added in onStart and removed in
 * onStop; the context menu is registered in onResume and unregistered in onPause.
 */
package app.audiochat.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.chat.ChatCommandHandler;
import app.chat.ChatContentWrapper;
import app.chat.ChatListManager;
import app.chat.HistoryItem;
import app.chat.HistoryListener;
import app.chat.ImageBrowseItem;
import app.device.AppUtils;
import app.device.BitmapUtils;
import app.device.CircleDrawable;
import app.device.FileUtils;
import app.device.HtmlUtils;
import app.device.PriorityFile;
import app.device.TranscriptManager;
import app.listeners.BuddyListManager;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import text.bidi.BidiTextHelper;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;
import com.ibm.android.sametime.ui.AddContactView;
import com.ibm.android.sametime.ui.AnnouncementView;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import com.ibm.android.sametime.ui.ContactsSearchView;
import com.ibm.android.sametime.ui.SametimeMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shows either the list of the active chats or the locally stored chat transcripts
 * (history), which can be browsed by directory.
 */
public class ChatListFragment2 extends BaseEventFragment implements HistoryListener, HistoryListener.ItemCallback,
        GroupListener.PersonListener, AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * To ensure that the context item selection is handled by the correct fragment, check the context
     * menu owner.
     */
    public static Object contextMenuOwner;

    /**
     * Name of the transcript directory last put in the title by updateTitle; comparing it with
     * currentDir's name decides which branch sets the title text.
     */
    public String selectedChatName;

    /**
     * Root directory of the locally stored transcripts.
     */
    public File chatRootDir;

    /**
     * currentDir can be the root directory or any of its sub directories
     */
    public File currentDir;

    /**
     * Sorted entries of currentDir, rebuilt by reloadTranscriptFiles; null when the directory is
     * missing, cannot be listed or is empty, which the adapter and menu code treat as no history.
     */
    public PriorityFile[] chatHistories;
    /**
     * Layout inflated in onCreateView; onActivityCreated looks the spinner up in it, so it must
     * exist before that callback.
     */
    public View rootView;
    /**
     * Matches built by searchChats; the adapter shows them instead of chatHistories while the
     * search field is visible, and hideSearchField sets this back to null.
     */
    public List searchResults;

    /**
     * Indicates which list is preselected (0 none, 1 active, 2 history)
     */
    public int listType;
    /**
     * Shared chat list model, taken in onCreate and taken again in onStart before the listener is
     * added; every use in this class checks it for null first.
     */
    public ChatListManager chatListModel;
    /**
     * Created in onCreateView; its rows only change when its own notifyDataSetChanged rebuilds the
     * item snapshot.
     */
    public ChatListAdapter chatAdapter;
    /**
     * Active/history chooser. It gets entries only when listType is 0, and is hidden unless
     * messaging is disabled, yet its selection still drives isActiveListSelected and
     * isHistoryListSelected.
     */
    public Spinner spinner;
    /**
     * Shows the name of the transcript directory being browsed; hidden at the root, on the active
     * list and while the search field is open.
     */
    public TextView titleView;
    /**
     * Filter input for the history list, hidden at start; this fragment is both its text watcher
     * and its editor action listener.
     */
    public EditText searchField;
    /**
     * Spinner dialog shown by showRetrievingProgress while chats are fetched; dismissProgress
     * closes it.
     */
    public ProgressDialog waitDialog;
    /**
     * Id of the chat highlighted in the list; the empty string means no selection, and
     * setSelectedChatId turns null into that empty string.
     */
    public String selectedChatId = "";

    /**
     * Create a new instance of the ChatListViewFragment with the default list type
     * @return a new instance of this class
     */
    public static ChatListFragment2 newInstance() {
        // No arguments are attached, so onCreate reads listType 0 and the spinner decides which
        // list is shown.
        return new ChatListFragment2();
    }

    /**
     * Static route to closeChat, used by the confirm listener of the leave dialog.
     */
    public static void closeChatOf(ChatListFragment2 fragment, ChatContentWrapper chat) {
        fragment.closeChat(chat);
    }

    /**
     * Create a new instance of the ChatListViewFragment for a certain list type
     * @param listType which one of the lists will be shown: 1 for the active chats,
     * 2 for the history; any other value shows the spinner with the active chats selected.
     * @return a new instance of this class
     */
    public static ChatListFragment2 newInstanceForType(int listType) {
        // Only 1 and 2 are stored as the argument; for any other value no Bundle is attached and
        // onCreate falls back to 0, so newInstanceForType(5) behaves like newInstance().
        ChatListFragment2 f = new ChatListFragment2();
        if(listType == 1 || listType == 2){
            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("LIST_TYPE", listType);
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Builds the view, places the search icon by layout direction and creates the adapter. On
     * first creation the spinner and chatRootDir are still null, so the updateTitle call here can
     * only hide the title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.chatlistview, container, false);
        rootView.setBackgroundResource(com.pelrara.android.R.color.WHITE);

        titleView  =(TextView)rootView.findViewById( R.id.contact_name );
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(titleView,true);
        searchField = (EditText)rootView.findViewById(R.id.search);
        // The search icon goes on the start side of the field: left for a left-to-right locale,
        // right for a right-to-left one.
        if(BidiTextHelper.getLayoutDirection(Locale.getDefault()) != View.LAYOUT_DIRECTION_RTL) {
            searchField.setCompoundDrawablesWithIntrinsicBounds(
                    android.R.drawable.ic_search_category_default, 0, 0, 0);
        }else{
            searchField.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, android.R.drawable.ic_search_category_default, 0);
        }

        // Hidden until the search menu item opens it; isSearchVisible reads this visibility as the
        // search-mode flag for the whole class.
        searchField.setVisibility(View.GONE);
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(this);
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(searchField, true);

        this.updateTitle();
        // create a new list adapter for the chats
        chatAdapter = new ChatListAdapter(getActivity());
        // The adapter starts with itemCount 0, so the list stays empty until its
        // notifyDataSetChanged first runs.
        setListAdapter(chatAdapter);
        return rootView;
    }

    /**
     * Reads the list type argument, defaulting to 0 when there are no arguments or no such key,
     * and takes the shared chat list model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        listType = args != null ? args.getInt("LIST_TYPE", 0) : 0;
        chatListModel = BaseEventFragment.getChatListManager();
    }

    /**
     * Resolves the transcript root inside the app's private files directory, creating it when
     * needed, then sets up the spinner and list view. When TranscriptManager returns no path, no
     * root is set and the history stays empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SametimePreferences prefs = getSametimePreferences();
        String dirname = TranscriptManager.transcriptPathFor(BaseEventFragment.getLocalPerson(), prefs );
        Activity activity = getActivity();
        if( dirname != null && activity != null ){
            File dir = activity.getFilesDir();
            if( dir != null  ){
                File newDir = new File( dir.getAbsolutePath(), dirname );
                // isDirectory is tested first so mkdirs only runs for a missing directory; if
                // creation fails chatRootDir and currentDir stay null, and reloadTranscriptFiles
                // and updateTitle then see no history.
                if( newDir.isDirectory() || newDir.mkdirs() ){
                    chatRootDir = newDir;
                    currentDir = newDir;
                    reloadTranscriptFiles();
                }
            }
            // Registered whenever a path was returned, even when the directory could not be made;
            // onDestroy removes it as long as a session still exists.
            prefs.registerListener(this);
        }
        ChatService service = BaseEventFragment.getChatService();

        spinner = (Spinner)rootView.findViewById(R.id.spinner_listtype);
        // The spinner gets its two entries only for listType 0; index 0 is the active list and
        // index 1 the history, the order that isActiveListSelected and isHistoryListSelected rely
        // on.
        if(activity != null && listType == 0){
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    activity, android.R.layout.simple_spinner_item );
            adapter.add(getResources().getString(R.string.LABEL_CHATLIST_ACTIVE));
            adapter.add( getResources().getString( R.string.LABEL_CHATLIST_HISTORY ));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(this);

            // hide the spinner instead of removing it to keep the other logic working
            if (null != service && service.isMessagingEnabled()) {
                spinner.setVisibility(View.GONE);
            }
        }else
        {
            // to keep the other logic to work, hide the spinner instead of removing it
            spinner.setVisibility(View.GONE);
        }

        // Items are inflated in onCreateOptionsMenu and shown or hidden for the current list in
        // onPrepareOptionsMenu.
        this.setHasOptionsMenu(true);

        ListView listView = getListView();
        // Single choice mode lets handleMessage mark the selected chat row with setItemChecked on
        // tablets.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setBackgroundResource(R.drawable.list_background_right_shadow);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registerForContextMenu call in onResume, so each resume registers the list
        // exactly once.
        this.unregisterForContextMenu(getListView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown runs only while an app context remains. Then the preference listener is
        // removed and, with messaging disabled, every chat is closed.
        if( BaseEventFragment.getSession() == null ){
            return;
        }
        getSametimePreferences().unregisterListener(this);
        try {
            // An exception while closing chats is logged, and teardown still goes on to dismiss
            // the wait dialog.
            if( BaseEventFragment.getChatService() != null && !BaseEventFragment.getChatService().isMessagingEnabled() ){
                closeAllChats();
            }
        }
        catch( Exception e ){
            AppLogger.error( e, "during closeChat() on logout" );
        }
        dismissProgress();
    }

    /**
     * Builds the long-press menu. On the active list a one-to-one chat gets add contact (only when
     * the contact list has groups), add or remove favorite by its watch state, announcement while
     * the person is online, and close; a group chat gets leave when messaging is enabled. Close
     * all is added for any chat while messaging is disabled. The history list only gets delete.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo )
    {
        ChatService service = BaseEventFragment.getChatService();
        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menu info of another type is logged and no items are added; contextMenuOwner is
            // left as it was.
            info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        }
        catch( ClassCastException e ){
            AppLogger.error( e, "onCreateContextMenu" );
            return;
        }

        if( this.isActiveListSelected() == true ){
            // When the position has no chat, no items are added, but this fragment still becomes
            // the menu owner below.
            ChatContentWrapper item = this.getChatAt( info.position );
            ////////////////////////////////////////////////////////////////////////////
            // Set the menu header. If the context menu is showing for a specific
            // item, let's show its name.
            ////////////////////////////////////////////////////////////////////////////
            if( item != null ){
                menu.setHeaderTitle( item.getDisplayTitle() );
                if( item.isNWay() == false ){
                    menu.setHeaderIcon(BitmapUtils.createContactDrawable(getActivity(), item.getPerson(0) , 12));
                    BuddyListManager list = BaseEventFragment.getContactList();
                    if( list != null && list.hasGroups() == true ){
                        menu.add(0, R.id.menu_contact_options_add, 1, R.string.MENU_CONTACT_ADD );
                    }
                    // A missing person counts as neither watched nor online, so add favorite is
                    // offered and announcement is not.
                    boolean isWatched = false, online = false;
                    Person chatPrson = item.getPerson(0);
                    if(chatPrson!= null){
                        isWatched =  chatPrson.isWatched() ;
                        online =  chatPrson.isOnline() ;
                    }

                    if (isWatched ) {
                        menu.add(0, R.id.menu_info_options_remove_favorite, 2,
                                R.string.MENU_REMOVE_FROM_FAVORITE);
                    } else {
                        menu.add(0, R.id.menu_info_options_add_favorite, 3,
                                R.string.MENU_ADD_TO_FAVORITE);
                    }

                    if(online) {
                        menu.add(1, R.id.menu_announcement_item, 4, R.string.LABEL_ANNOUNCEMENT);
                    }

                    menu.add( 1, R.id.menu_close_item, 5, R.string.MENU_CHAT_CLOSE );
                }else if(null != service && service.isMessagingEnabled()){
                    menu.add( 1, R.id.menu_leave_item, 7, R.string.MENU_CHAT_LEAVE );
                }
                if ((null != service) && !service.isMessagingEnabled()) {
                    menu.add( 1, R.id.menu_closeall_item, 6, R.string.MENU_CHAT_CLOSE_All );
                }
            }
        } else {
            menu.add( 1, R.id.menu_delete_item, 1, R.string.MENU_CHAT_DELETE );
        }

        // Context item selections are offered to each fragment in turn; recording the owner lets
        // onContextItemSelected turn away selections from menus that other fragments built.
        contextMenuOwner = this;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Another fragment's menu, or a selection already taken, returns false so the next
        // fragment can handle it.
        if (contextMenuOwner != this) {
            return false;
        }
        // The owner is cleared before delegating, so one menu's selection is handled once; context
        // items share their handling with the options menu.
        contextMenuOwner = null;
        return onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chatlist_menu, menu);
        // Delete acts on one transcript row through the context menu info, so it is dropped from
        // the options menu and only offered by onCreateContextMenu.
        menu.removeItem(R.id.menu_delete_item);
    }

    /**
     * Hides every item while the drawer is open; otherwise sets each item from the selected list
     * and the messaging flag. Example: on the history list with 6 transcripts, search (more than 5
     * entries), refresh and delete all show, while directory search and close all hide.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if( AppUtils.isMenuEmpty(menu) ){
            return;
        }
        FragmentActivity activity = getActivity();
        // Only the drawer activity reports a drawer; any other host counts as closed.
        boolean drawerOpen = activity instanceof ChatDrawerMain ? ((ChatDrawerMain)activity).isDrawerOpen() : false;
        if( drawerOpen ){
            menu.clear();
        }else{
            ChatService service = BaseEventFragment.getChatService();
            boolean historySelected = isHistoryListSelected();
            MenuItem directorySearch = menu.findItem(R.id.directory_search);
            if( directorySearch != null ){
                directorySearch.setVisible(!historySelected);
            }
            MenuItem contactAdd = menu.findItem(R.id.menu_contact_add);
            if( contactAdd != null ){
                contactAdd.setVisible(service != null && service.isMessagingEnabled());
            }
            MenuItem announcement = menu.findItem(R.id.menu_announcement);
            if( announcement != null ){
                announcement.setVisible(service != null && service.isMessagingEnabled());
            }
            MenuItem search = menu.findItem(R.id.menu_search_item);
            if( search != null ){
                // the search is offered only for longer history lists
                search.setVisible(historySelected && chatHistories != null && chatHistories.length > 5);
            }
            MenuItem refresh = menu.findItem(R.id.menu_refresh_item);
            if( refresh != null ){
                refresh.setVisible(historySelected);
            }
            MenuItem closeAll = menu.findItem(R.id.menu_closeall_item);
            if( closeAll != null ){
                closeAll.setVisible(!historySelected && chatListModel != null && chatListModel.hasChats()
                        && service != null && !service.isMessagingEnabled());
            }
            MenuItem deleteAll = menu.findItem(R.id.menu_deleteall_item);
            if( deleteAll != null ){
                deleteAll.setVisible(historySelected && chatHistories != null);
            }
        }
    }

    /**
     * Handles options items and, through onContextItemSelected, context items. Announcement and
     * contact add are answered before the menu info is read, since option items carry no row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if( itemId == R.id.menu_announcement ){
            AnnouncementView.start(getActivity(), null, null);
            return true;
        }
        if( itemId == R.id.menu_contact_add ){
            Intent intent = new Intent( getActivity(),  ContactsSearchView.class );
            startActivity(intent);
            return true;
        }
        // The chat at the menu's row position in the chat list model, if any: the items of the
        // active list's context menu act on it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        ChatContentWrapper chat = null;
        if( info != null ){
            chat = this.getChatAt( info.position );
        }
        // person is null when no row was given, so the announcement, add-contact and favorite
        // cases skip their main action but still return true.
        Person person = chat != null ? chat.getPerson(0) : null;
        BuddyListManager list = BaseEventFragment.getContactList();
        Activity activity = getActivity();
        switch ( item.getItemId() )
        {
            case R.id.menu_announcement_item: {
                if( activity != null && person != null ){
                    AnnouncementView.start(activity, person.getId(), null);
                }
                return true;
            }

            // Needs a non-null chat; the close item is only added to the context menu for a row
            // that has one. The numeric target, action and chat id in the bundle are handed to
            // handleViewSwitch unchanged.
            case R.id.menu_close_item: {
                if( activity instanceof SametimeMain ){
                    Bundle extras = new Bundle();
                    extras.putInt( "com.ibm.android.sametime.TARGET", 56 );
                    extras.putInt( "com.ibm.android.sametime.ACTION", 27 );
                    extras.putString( "com.ibm.android.sametime.ACTION_PARAM", chat.getChatId() );
                    ((SametimeMain)activity).handleViewSwitch( extras );
                }
                ChatService service = BaseEventFragment.getChatService();
                // With messaging enabled the conversation is removed from the service before the
                // local close.
                if( service != null && service.isMessagingEnabled()) {
                    service.removeConversation(chat.getChatId());
                }
                // closeChat() clears selectedChatId when it matches this chat, before the list
                // selection is cleared and the close message carries the chat's first person.
                closeChat( chat );
                this.getListView().clearChoices();
                STNotificationManager.clearChatNotification();
                sendMessage(27 /*MSG_CLOSE_INSTANT_CHAT*/, 0, 0, chat.getPerson(0));
                return true;
            }

            // Acts only when the model has chats: closes each, clears the checked row and the
            // notification, asks the host to switch view, then recomputes the options menu before
            // sending message 28.
            case R.id.menu_closeall_item:{
                if( chatListModel != null && chatListModel.hasChats() == true ){
                    closeAllChats();
                    this.getListView().clearChoices();
                    STNotificationManager.clearChatNotification();
                    if( activity instanceof SametimeMain ){
                        Bundle extras = new Bundle();
                        extras.putInt( "com.ibm.android.sametime.TARGET", 56 );
                        extras.putInt( "com.ibm.android.sametime.ACTION", 28 );
                        ((SametimeMain)activity).handleViewSwitch( extras );
                    }
                    if( activity != null ){
                        activity.invalidateOptionsMenu();
                    }
                    sendMessage(28 /*MSG_CLOSE_ALL_INSTANT_CHAT*/);
                }

                return true;
            }

            case R.id.menu_contact_options_add: {
                if( activity != null && person != null ){
                    AddContactView.start( activity, person.getId(), person.getName(), null );
                }
                return true;
            }

            // Delete exists only in the context menu, so info holds the long-pressed row;
            // deleteTranscript ignores a position outside chatHistories, and message 23 then
            // refreshes the rows.
            case R.id.menu_delete_item:
                deleteTranscript( info.position );
                sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
                return true;

            // Only opens a confirmation; the files are removed by deleteTranscriptFiles once the
            // user agrees, and 2 is the only request id the dialog builds a dialog for.
            case R.id.menu_deleteall_item:{
                FragmentManager fm = getFragmentManager();

                if (null != fm) {
                    ChatDeleteDialog alertDialog = ChatDeleteDialog.newInstance(ChatListFragment2.this,2);
                    alertDialog.show(fm, "dialog");
                }

                return true;
            }

            case R.id.menu_info_options_add_favorite: {
                AppLogger.fine("favorite: %s", person );
                String toastMessage = null;
                if( list != null && person != null ){
                    // A false result from addFavorite means the contact is already a favorite and
                    // picks that message; a true result shows the added message with the name
                    // formatted for text direction.
                    boolean success = list.addFavorite( person );
                    if (!success) {
                        toastMessage = getString(R.string.MSG_FAVORITE_ALREADY_HAS_THE_SAME_CONTACT);
                    } else {
                        toastMessage = getString(R.string.MSG_ADD_TO_FAVORITE , new Object[] { SametimeApplication.getBidiTextHelper().formatCurrent(person.getName()) });
                    }
                    showToast(toastMessage, 0);
                }
                // Event 53 is dispatched to the host whenever it is of the base activity type,
                // whether or not a person was found.
                if (activity instanceof AbstractActivity) {
                    ( (AbstractActivity) activity).dispatchEvent( 53, 2, 0, null );
                }
                return true;
            }

            case R.id.menu_info_options_remove_favorite: {
                AppLogger.fine("favorite: %s", person );
                if( list != null && person != null ){
                    // On failure a fixed English text is shown instead of a string resource.
                    boolean success = list.removeFavorite( person );
                    String msg = null;
                    if (success) {
                        msg = getString(R.string.MSG_REMOVE_FROM_FAVORITE, new Object[] { SametimeApplication.getBidiTextHelper().formatCurrent(person.getName()) });
                    } else {
                        msg = "Error during delete from Favorites!";
                    }
                    showToast(msg, 0);
                }
                if (activity instanceof AbstractActivity) {
                    ( (AbstractActivity) activity).dispatchEvent( 53, 7, 0, null );
                }
                return true;
            }

            case R.id.menu_leave_item:
                // Leaving a group chat needs confirmation; showLeaveGroupDialog performs the close
                // steps only when the user confirms.
                showLeaveGroupDialog(item,info, chat);
                return true;

            case R.id.menu_refresh_item:
                // Rescans currentDir from disk, and message 23 makes the adapter take the new
                // chatHistories.
                reloadTranscriptFiles();
                sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
                return true;

            case R.id.menu_search_item:{
                // Opens an empty search field; clearSearchField returns false without changes on
                // the active list.
                clearSearchField();
                return true;
            }

            default:
                // Unknown ids return false so the host activity or other fragments can handle
                // them.
                return false;
        }
    }

    /**
     * A yes/no confirmation for deleting every transcript in the current directory. It builds a
     * dialog only for id 2 with a ChatListFragment2 target. Otherwise it logs, calls
     * super.setShowsDialog(false) and returns null.
     */
    public static class ChatDeleteDialog extends DialogFragment {
        /**
         * The owning list and the dialog id travel as the target fragment and its request code,
         * which onCreateDialog reads back.
         */
        public static ChatDeleteDialog newInstance(ChatListFragment2 target,int id){
            ChatDeleteDialog dialog = new ChatDeleteDialog();
            dialog.setTargetFragment(target, id);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The request code given in newInstance chooses which dialog to build.
            int id = this.getTargetRequestCode();
            switch(id){
                case 2:{
                    Fragment target = this.getTargetFragment();
                    if (target instanceof ChatListFragment2) {
                        final ChatListFragment2 dashboard = (ChatListFragment2)target;
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                getActivity())
                                .setTitle(R.string.MSG_CHATLIST_DELETE_ALL_CONFIRM)
                                .setPositiveButton(com.pelrara.android.R.string.yes,
                                        new DialogInterface.OnClickListener(){
                                            @Override
                                            public void onClick(DialogInterface dialog, int which){
                                                // The deletion runs on a background thread inside
                                                // deleteTranscriptFiles, so the click returns at
                                                // once and the dialog closes.
                                                dashboard.deleteTranscriptFiles();
                                            }
                                        })
                                .setNegativeButton(com.pelrara.android.R.string.no, null)
                                .create();

                        return alertDialog;
                    }
                    break;
                }
            }
            AppLogger.fine("Invalid target fragment or unknown dialog id " + id + ".  Calling super.setShowsDialog(false)");
            super.setShowsDialog(false);
            return null;
        }
    }

    /**
     * A leave confirmation for a group chat. On confirm it performs the same steps as the close
     * item, but each chat access is guarded against null; closeChat() ignores a null chat.
     */
    public final void showLeaveGroupDialog(MenuItem item,final AdapterView.AdapterContextMenuInfo menuInfo, final ChatContentWrapper chat) {

        // The confirm listener captures activity, menuInfo and chat when the dialog is built, so
        // it acts on the chat of the long-pressed row even if the list changes before the user
        // answers.
        final Activity activity = getActivity();

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setMessage(R.string.GROUP_CHAT_LEAVE_WARNING);

        dialog.setPositiveButton(com.pelrara.android.R.string.leave_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without menu info, confirming does nothing.
                if( menuInfo != null ){
                    if( activity instanceof SametimeMain ){
                        Bundle extras = new Bundle();
                        extras.putInt( "com.ibm.android.sametime.TARGET", 56 );
                        extras.putInt( "com.ibm.android.sametime.ACTION", 27 );
                        if( chat != null ){
                            extras.putString( "com.ibm.android.sametime.ACTION_PARAM", chat.getChatId() );
                        }
                        ((SametimeMain)activity).handleViewSwitch( extras );
                    }
                    ChatService service = BaseEventFragment.getChatService();
                    if( service != null && service.isMessagingEnabled()) {
                        if (chat != null)
                            service.removeConversation(chat.getChatId());
                    }
                    // Closes through the static helper; closeChat ignores a null chat.
                    closeChatOf(ChatListFragment2.this, chat);
                    getListView().clearChoices();
                    STNotificationManager.clearChatNotification();
                    sendMessage(27 /*MSG_CLOSE_INSTANT_CHAT*/, 0, 0, chat != null ? chat.getPerson(0): null);
                }

            }
        });

        dialog.setNegativeButton(com.pelrara.android.R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    /**
     * Called when an item of the list is clicked: selects the active chat, opens a
     * transcript directory or displays the selected transcript.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        // The model is sorted first, and the clicked position is then looked up in the sorted
        // model.
        ChatListManager model = this.chatListModel;
        if( model != null ) {
            model.sortChats();
        }

        BuddyListManager contactList = BaseEventFragment.getContactList();
        if( this.isActiveListSelected() == true ){
            ChatContentWrapper item = this.getChatAt( position );
            if( item != null ){
                this.selectedChatId = item.getChatId(); // chats accessed from list are automatically selected
                if( contactList != null ){
                    // The chat id doubles as the contact id when the contact is looked up or
                    // created for the user view.
                    Person person = contactList.getOrCreateContact( this.selectedChatId, null, true );
                    FragmentActivity activity = getActivity();
                    if( activity instanceof SametimeMain ){
                        ((SametimeMain)activity).showUserFragment( person, this );
                    }

                    ChatService service = BaseEventFragment.getChatService();

                    // The conversation is marked read only while a session exists; without one the
                    // call is skipped and logged.
                    if( service != null && service.isMessagingEnabled()) {
                        if (null != BaseEventFragment.getSession()) {
                            service.markConversationRead(item.getChatId());
                        } else {
                            AppLogger.fine("App Restarted for some reason, stop calling chat history");
                        }

                    }
                }
                // Rebuilds the rows after the selection change, so the clicked row can redraw with
                // its current unread state.
                chatAdapter.notifyDataSetChanged();
            }

        }else{
            // History rows hold PriorityFile entries, so a click on a directory and on a
            // transcript start alike: currentDir becomes the clicked entry before it is known
            // which kind it is.
            File directory = (PriorityFile)chatAdapter.getItem( position );
            currentDir = directory; // build the transcripts lists for the current directory
            reloadTranscriptFiles();
            this.updateTitle();
            this.hideSearchField();

            Activity activity = getActivity();
            if( activity != null ){
                InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if( mgr != null ){
                    mgr.hideSoftInputFromWindow(searchField.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }

            // check whether a selected item is a directory or a transcript
            // of a multiway or an instant chat
            if( directory.isDirectory() == true ){
                // A directory becomes the new list: message 23 refreshes the adapter from the
                // chatHistories just reloaded for it, and the checked row is cleared.
                this.sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
                getListView().clearChoices();
            }else if( contactList != null && chatListModel != null){
                // get meta chat id of people in the conversation
                File expiredDir = directory.getParentFile();
                // A transcript's parent directory is either the multiway folder or one named for
                // the chat partner, so its decoded name picks the chat type.
                String metaString = TranscriptManager.decodeFileName( expiredDir.getName() );
                String filename = directory.getName();
                ImageBrowseItem wrapper;
                int chatType;
                // Multiway transcripts take the meta id from entry 1 of the parsed file name and
                // start an n-way chat in the wrapper; any other transcript builds a wrapper for
                // the decoded partner. Each branch passes its own fixed type number on to the
                // host.
                if(metaString != null && metaString.equals("multiway")){
                    // get individual info within the multiway chat
                    List participantList = TranscriptManager.parseTranscriptFileName(directory);
                    wrapper = (ImageBrowseItem) this.chatListModel.createChatWrapperWithTranscript(BaseEventFragment.getLocalPerson(), 18, 0L, filename);
                    String metaId = (String) participantList.get(1);
                    wrapper.beginNWayChat(metaId, TranscriptManager
                            .decodeFileName(metaId), true);
                    chatType = 18;
                }
                else {
                    // get individual meta chat id in the conversation
                    Person one = contactList.getOrCreateContact( metaString, null, false);
                    chatType = 17;
                    wrapper = (ImageBrowseItem) this.chatListModel.createChatWrapperWithTranscript( one, 17, 0L, filename );
                }
                // The wrapper records the directory and the row position of the transcript it was
                // opened from.
                wrapper.setFileAndPosition( expiredDir, position );
                if( activity instanceof SametimeMain ){
                    ((SametimeMain)activity).showWrapperFragment( chatType, this );
                }
                this.selectedChatId = wrapper.getChatId(); // chats accessed from history are automatically selected

                // Set currentDir to parent directory of currently loaded file
                currentDir = currentDir.getParentFile();
                reloadTranscriptFiles();
            }
        }
    }

    /**
     * Clears the selection if it was this chat, then informs the session's command handler and
     * finally the model. A one-to-one chat is closed with flag false for an online partner, or
     * flag true for an offline one only when the handler's listener is ready and the session is
     * connected; a partner that is neither gets no close command. Group chats only get
     * notifyChatClosed.
     */
    public final void closeChat( ChatContentWrapper chat ){
        if( chat != null ){
            String chatId = chat.getChatId();
            // equals is called on the wrapper's id, so the wrapper must return a non-null chat id.
            if( chatId.equals(this.selectedChatId) == true ){
                this.setSelectedChatId( "" );
            }

            SametimeSession session = BaseEventFragment.getSession();
            if( session != null ){
                ChatCommandHandler cmds = session.getServiceManager();

                if( chat.isOneToOne() == true ){
                    Person chatPerson = chat.getPerson(0);
                    if( chatPerson != null && chatPerson.isOnline() == true ){
                        cmds.closeChat( chatId, false );
                    }
                    else if( chatPerson != null && chatPerson.isOffline() == true ){
                        if( cmds.isListenerReady() == true && session.isConnected() == true ){
                            cmds.closeChat( chatId, true );
                        }
                    }
                }else{
                    cmds.notifyChatClosed( chatId );
                }
            }

            // The model is told about the close even without a session.
            if( chatListModel != null )
                chatListModel.onChatClosed( chat );


        }
    }

    /**
     * Takes the chat array once from the model and passes each entry to closeChat; does nothing
     * without a model.
     */
    public final void closeAllChats() {
        if( chatListModel != null ){
            ChatContentWrapper[] active = chatListModel.getChats();
            int max = active.length;
            for( int ii = 0; ii < max; ii++ ){
                closeChat( active[ii] );
            }
        }
    }

    /**
     * Deletes the entry at position in chatHistories, a single file or a whole directory, and then
     * reloads. An out-of-range position skips the delete but still reloads; a negative position or
     * a missing list does nothing at all.
     */
    public final void deleteTranscript( int position ) {
        if( currentDir != null && position >= 0 && this.chatHistories != null ){
            if( currentDir.isDirectory() && position < this.chatHistories.length ){
                FileUtils.deleteRecursively( this.chatHistories[position] );
            }
            reloadTranscriptFiles();
        }
    }

    /**
     * Checks whether the root directory has a directory called multiway, which encloses
     * all the instances of the multiway chat logs
     * @return true if the directory exists.
     */
    public boolean hasMultiwayFolder(){
        // Scans the names directly under chatRootDir for an exact "multiway" entry;
        // updateTranscriptRow uses the result to put a section header on row 1 of the root list.
        boolean found = false;
        if( chatRootDir != null && chatRootDir.isDirectory() ){
            String[] files = chatRootDir.list();
            for( String file: files ){
                if( file.equals("multiway") == true ){
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Build an ordered list of directories and transcripts of the current directory.
     */
    public void reloadTranscriptFiles(){
        // Cleared first so every early exit below leaves chatHistories null instead of the
        // previous directory's entries.
        this.chatHistories = null;
        if( this.chatRootDir != null && this.currentDir != null && this.currentDir.isDirectory() == true ){
            String rootName = this.chatRootDir.getName();
            File[] files = this.currentDir.listFiles();
            if( files != null && files.length > 0 ){
                int max = files.length;
                this.chatHistories  = new PriorityFile[max];
                for( int ii = 0; ii < max; ii++ ){
                    // Each PriorityFile gets the multiway folder name and the root name along with
                    // the file; Arrays.sort then orders the entries by the natural ordering of
                    // PriorityFile.
                    this.chatHistories[ii] = new PriorityFile(files[ii],"multiway",rootName);
                }

                if( this.chatHistories.length > 1 ){
                    // order the list of histories
                    Arrays.sort(this.chatHistories);
                }
            }
        }
    }

    public boolean isMultiwayFile(File directory) {
        //check if this directory is multiway
        boolean ret = false;

        // Matches only the exact, case-sensitive name "multiway"; the path above it is not
        // checked.
        String temp = directory.getName();
        if( temp.equals("multiway") == true ){
            ret = true;
        }

        return ret;
    }

    public boolean isHistoryListSelected(){
        // A fixed listType of 2 always means history; otherwise the spinner position decides, and
        // with no spinner the answer is false.
        boolean selectedHistory = false;
        if( this.listType == 2 ){
            selectedHistory = true;
        }else if( this.spinner != null ){
            int position = spinner.getSelectedItemPosition();
            // Spinner index 0 is the active list and index 1 the history, matching the order the
            // entries are added in onActivityCreated(). With no selection the position is -1 and neither list
            // counts as selected.
            if( (position + 1) == 2 ){
                selectedHistory = true;
            }
        }
        return selectedHistory;
    }

    public boolean isActiveListSelected(){
        boolean selectedActive = false;
        // Same rule as isHistoryListSelected, with listType 1 and spinner index 0; before
        // onActivityCreated sets the spinner, listType 0 gives false for both checks.
        if( this.listType == 1 ){
            selectedActive = true;
        }else if( this.spinner != null ){
            int position = spinner.getSelectedItemPosition();
            if( (position + 1) == 1 ){
                selectedActive = true;
            }
        }
        return selectedActive;
    }

    public final ChatContentWrapper getChatAt(int position){
        // Null without a model; range handling of position is left to the model's getChatAt.
        ChatContentWrapper ret = null;
        if(chatListModel != null){
            ret = chatListModel.getChatAt(position);
        }

        return ret;
    }

    public final ChatContentWrapper getChatById( String chatId ){
        // Null without a model or without a chat of that id.
        ChatContentWrapper wrapper = null;
        final ChatListManager model = this.chatListModel;
        if( model != null ){
            wrapper = model.findChat( chatId );
        }
        return wrapper;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Search related code                                                        //
    ////////////////////////////////////////////////////////////////////////////////

    public boolean isSearchVisible(){
        // The field's visibility is the only search-mode flag: the adapter, onResume,
        // onItemSelected and handleMessage all read it through this method.
        boolean visible = false;
        if( this.searchField != null && this.searchField.getVisibility() == View.VISIBLE ){
            visible = true;
        }
        return visible;
    }

    /**
     * This is the function to search the chats by the given term
     * @param chatName name of the chat
     */
    public final void searchChats(String chatName) {
        // Builds searchResults from directories directly under the root in two passes,
        // case-insensitive in the default locale: names containing the term, then directories
        // whose name equals the id of a contact whose display name contains the term. The multiway
        // folder is never included, and only the root is searched whatever currentDir is. Example:
        // term "ann" matches directory "anna" by name, and directory "u123" when contact u123 is
        // named "Joanne".
        BuddyListManager list = BaseEventFragment.getContactList();
        if( list != null && this.isHistoryListSelected() ){
            if (chatRootDir != null && chatRootDir.exists()) {	// check for transcript folder.
                List<PriorityFile> results = new ArrayList<PriorityFile>();
                String rootName = chatRootDir.getName();
                Locale current = Locale.getDefault();
                chatName = chatName.toLowerCase(current);
                File[] files = chatRootDir.listFiles();
                // search files in the root
                for( File temp: files ){
                    String name = temp.getName();	// get the file name
                    String value = name.toLowerCase(current);
                    int pos = value.contains(chatName) ? 0 : -1;
                    // contains() yields 0 for a match and -1 for none; the multiway folder is
                    // skipped even when its name contains the term.
                    if( pos != -1 && !name.equals( "multiway" ) ) {
                        results.add(new PriorityFile(temp,"multiway",rootName));
                    }
                }

                // search buddy list for match
                List buddyList = list.getContacts();
                for(Object contact2 : buddyList){
                    Person contact = (Person)contact2;
                    String displayName = contact.getName();
                    /*
                     * The first condition ignores the contacts whose display name
                     * is the same as their id
                     */
                    if(!displayName.equals(contact.getId()) && (displayName.toLowerCase(current)).contains(chatName)){
                        String userId = contact.getId().toLowerCase(current);
                        for( File file: files ){
                            String name = file.getName(); // get the file name
                            if(name.toLowerCase(current).equals(userId) && !name.equals("multiway")){
                                //search the files(converted from displayname) with the userId's .
                                if(!results.contains(file)){
                                    results.add(new PriorityFile(file,"multiway",rootName));
                                }
                            }
                        }
                    }
                }
                searchResults = results; // keep the result set for later
                // Message 23 makes the adapter show searchResults while the search field is
                // visible.
                this.sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
            }
        }
    }

    /**
     * On the history list resets and opens the search field and hides the title. Setting the text
     * runs onTextChanged, so searchChats runs once with an empty term, which every root entry
     * except the multiway folder contains.
     */
    public final boolean clearSearchField() {
        //Do nothing if active chat list is selected
        if(this.isActiveListSelected()) {
            return false;
        }
        searchField.setText("");
        showSearchField();
        titleView.setVisibility(View.GONE);
        return true;
    }

    public final void showSearchField(){
        // Shows the field, gives it focus and asks for the soft keyboard with an implicit request.
        searchField.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        Activity context = getActivity();
        if( context != null ){
            InputMethodManager mgr = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if( mgr != null ){
                mgr.showSoftInput(searchField,InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public final void hideSearchField(){
        final EditText view = this.searchField;
        if( view != null ){
            // Hiding also drops searchResults, so the adapter falls back to chatHistories on its
            // next refresh.
            view.setVisibility(View.GONE);
            this.searchResults = null;
        }
    }

    /**
     * Hidden on the active list and while no transcript root is known. Below the root the title is
     * the multiway label or the partner's contact name; at the root it is hidden; when currentDir
     * is a file below the root it is left unchanged.
     */
    public final void updateTitle() {
        if( isActiveListSelected() || this.chatRootDir == null ||
            this.currentDir == null ){
            titleView.setVisibility(View.GONE);
            return;
        }

        String rootName = this.chatRootDir.getName();
        String currentName =  this.currentDir.getName();
        // The root is recognized by directory name alone.
        boolean atRoot = currentName.equals(rootName);

        if(!atRoot && this.currentDir.isDirectory() ) {
            titleView.setVisibility(View.VISIBLE);
            if(isMultiwayFile(this.currentDir)) {
                titleView.setText(getString(R.string.LABEL_NWAY_HISTORY_ROOT));
            } else {
                BuddyListManager list = BaseEventFragment.getContactList();
                // For the directory already remembered, the contact name is set only when a
                // contact list exists, otherwise the old text stays. A new directory name is
                // remembered, shown raw, then replaced by the contact name when a contact list
                // exists.
                if((selectedChatName != null) && selectedChatName.equals(currentName)){
                    if( !selectedChatName.equals(currentName) || list == null ){
                        return;
                    }
                    Person person = list.getOrCreateContact(currentName, null, false);
                    titleView.setText( person.getName() );
                }else{
                    selectedChatName = currentName;
                    titleView.setText(currentName);
                    if( list != null ){
                        Person person = list.getOrCreateContact( currentName, null,false );
                        titleView.setText(person.getName());
                    }
                }
            }
        }
        else if (atRoot) {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setSelectedChatId( String chatId ) {
        // Null becomes the empty string the rest of the class reads as no selection;
        // refreshChatList then re-marks the list on a visible tablet.
        this.selectedChatId = chatId == null ? "" : chatId;
        refreshChatList();
    }

    @Override // TextWatcher interface
    public void onTextChanged( CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Every edit, including one that empties the field, runs searchChats with the field's full
        // current text.
        if(text.length() > -1) {
            searchChats(text.toString());
        }
    }

    ///////////////////////////////////////////////////////
    // implement TextWatcher interface                   //
    ///////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The send action leaves search mode and restores the title on the history list; the
        // search action, or an Enter key press without shift, reruns the search. Any other action
        // returns false so the default handling goes on.
        if( actionId == EditorInfo.IME_ACTION_SEND ){
            hideSearchField();
            if( isHistoryListSelected() ){
                updateTitle();
            }
            handled = true;
        }else{
            if( actionId == EditorInfo.IME_ACTION_SEARCH ||
                    event != null &&
                    event.getAction()  == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                    !event.isShiftPressed()
                    )
            {
                searchChats(searchField.getText().toString());
                handled = true;
            }
        }
        return handled;
    }

    //Listener for spinner list
    @Override
    public void onItemSelected( AdapterView<?> adapter, View view, int position, long id ) {
        // On the active list the model is sorted and search mode is left; on the history list
        // currentDir is rescanned and an open search rerun. Both paths then refresh through
        // message 23, drop the selection and its checked row, and recompute the options menu.
        if(this.isActiveListSelected()){
            ChatListManager model = this.chatListModel;
            if( model != null ) {
                model.sortChats();
            }
            this.hideSearchField();
            this.updateTitle();
        }else{
            reloadTranscriptFiles();
            if(this.isSearchVisible()) {
                // The field is already visible; calling showSearchField again refocuses it and
                // asks for the keyboard.
                showSearchField();
                searchChats(searchField.getText().toString());
            } else {
                updateTitle();
            }

        }
        this.sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
        this.selectedChatId = "";
        getListView().clearChoices(); //clear list choice to deselect
        Activity activity = getActivity();
        if( activity != null ){
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onNothingSelected( AdapterView<?> adapter ) {
    }

    @Override
    public void onPersonChanged(Person contact) {
        // Refreshes only on the active list, and only when an open chat has the changed person's
        // id as its chat id.
        if(this.isActiveListSelected()==true && this.getChatById(contact.getId())!= null){
            sendMessage(8 /*MSG_REFRESH_OPEN_CHAT_LIST*/);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // A fixed string entry is added to the bundle before the superclass saves its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY","WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Refreshes the title and transcript list, then sorts the active chats or runs the expired
        // transcript cleanup. Registers the context menu that onPause removes, and requests a
        // refresh with message 26 and, on tablets, message 16.
        super.onResume();
        updateTitle();
        reloadTranscriptFiles();

        if(isActiveListSelected()) {
            ChatListManager model = this.chatListModel;
            if( model != null ) {
                model.sortChats();
            }
        }else{
            // clean up the expired history folders once a day
            SametimePreferences prefs = getSametimePreferences();
            // The last cleanup date stamp is compared with today's; the stamp is written only
            // after a cleanup ran, so a missing activity or service leaves the cleanup for a later
            // resume.
            if( prefs.getTranscriptExpiredClean().compareTo(AppUtils.getDateStamp()) != 0 ){
                FragmentActivity activity = getActivity();
                ChatService service = BaseEventFragment.getChatService();
                if (null != activity && service != null) {
                    TranscriptManager.cleanExpiredHistory(activity, service.isMessagingEnabled());
                    prefs.setTranscriptExpiredClean( AppUtils.getDateStamp() );
                }
            }
        }
        // Restoring search mode reruns the search, so the results match the files reloaded above,
        // and keeps the title hidden.
        if(this.isSearchVisible()) {
            showSearchField();
            searchChats(searchField.getText().toString());
            titleView.setVisibility(View.GONE);
        }

        registerForContextMenu(getListView());
        sendMessage(26 /*MSG_TRANSCRIPT_AVAILABLE*/ );

        if(BaseEventFragment.isTablet)
            sendMessage(16 /*REFRESH_CHAT_LIST*/);
    }

    @Override
    public void onStop() {
        // Undoes the listener registrations made in onStart().
        super.onStop();
        BuddyListManager buddyMgr = BaseEventFragment.getContactList();
        if( buddyMgr != null ) {
            buddyMgr.removeListener( this );
        }
        // chatListModel is replaced only in onCreate and onStart, so this removes the listener
        // from the object onStart registered it with.
        ChatListManager model = this.chatListModel;
        if( model != null ) {
            model.removeListener( this );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BuddyListManager buddyMgr = BaseEventFragment.getContactList();
        if( buddyMgr != null ){
            buddyMgr.addListener( this );
        }
        // The shared model is read again here, before the listener is added, so onStop removes the
        // listener from the same object.
        this.chatListModel = BaseEventFragment.getChatListManager();

        ChatListManager model = this.chatListModel;
        if( model != null ) {
            model.addListener( this );
        }

        // show a wait dialog while the chats are still being retrieved
        final SametimeSession session = BaseEventFragment.getSession();
        if( session != null ){
            ChatService service = BaseEventFragment.getChatService();
            final ChatCommandHandler cmdHandler = session.getServiceManager();

            // The wait dialog is shown only with messaging enabled, no chat open yet and a session
            // state of 3. It is dismissed by onRefresh() or onDestroy().
            if( service != null && cmdHandler != null && service.isMessagingEnabled()
                    && cmdHandler.isChatOpen() == false && session.getSessionState() == 3 )
            {
                showRetrievingProgress();
            }
        }
    }

    /**
     * Adapter for the ListView that shows either the active chats, the search results
     * or the transcripts of the current directory.
     */
    public class ChatListAdapter extends BaseAdapter {

        /**
         * Snapshot built by notifyDataSetChanged: chats, search results or transcript files;
         * getItem returns null outside it.
         */
        public Object[] items;
        /**
         * Length of items as reported by getCount; 0 whenever items is null.
         */
        public int itemCount;
        public final Context context;
        public final LayoutInflater inflater;

        /**
         * Constructor for the ChatAdapter data provider
         * @param c application context
         */
        public ChatListAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(c);
        }

        /**
         * Fills a row for an open chat. A one-to-one chat is titled with its first person's second
         * name, a group chat with its display title; when that name is empty or the text "null"
         * only the section header is hidden and the rest of the recycled row is kept. Photo,
         * unread badge, favorite flag and bold text follow the photo preference and the messaging
         * flag.
         */
        public final void updateActiveRow(ViewHolder holder){
            AppLogger.fine("ChatListViewFragment.updateActive() start");
            TextView indexView = holder.sectionView;
            indexView.setVisibility(View.GONE); //  ensure that the indexView is hidden

            ChatContentWrapper chatContent = holder.chatItem;
            boolean isOneToOneChat = chatContent.isOneToOne();
            ChatService service = BaseEventFragment.getChatService();
            if(isOneToOneChat) {
                // holder.contact is only set for one-to-one chats, and every later read of it sits
                // behind the same one-to-one test.
                holder.contact = chatContent.getPerson(0);
                AppLogger.fine("ChatListViewFragment.updateActive() person is:"+chatContent.getPerson(0));
            }
            if((isOneToOneChat && (!(holder.contact.getName2().equalsIgnoreCase("null") ))&& (!(holder.contact.getName2().equalsIgnoreCase("")))) ||
                    (!isOneToOneChat && (!(chatContent.getDisplayTitle().equalsIgnoreCase(""))) && (!(chatContent.getDisplayTitle().equalsIgnoreCase("null"))))){
                    AppLogger.fine("ChatListViewFragment.updateActive() addView Start");

                    Bitmap aBitmap;
                    SametimePreferences preferences = getSametimePreferences();
                    // When isCloudCommunity is set, the photo view is given match-parent layout
                    // params in both directions.
                    if(preferences.isCloudCommunity()) {
                        holder.photoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }

                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoFrame.setVisibility(View.VISIBLE);
                    if( preferences.isDisplayContactsPhoto() == true ){
                        if(service != null && service.isMessagingEnabled()){
                            if(!isOneToOneChat){
                                //set default circle picture while group chat
                                aBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_photo_group);
                                holder.photoView.setImageDrawable(new CircleDrawable(context, BitmapUtils.scaleToScreen(aBitmap, 9.0F)));
                            }else{
                                // A contact with no photo yet gets an update request, and the
                                // drawable is built now from whatever the contact holds.
                                if (holder.contact.getPhoto() == null) {
                                    holder.contact.requestUpdate();
                                }
                                holder.photoView.setImageDrawable(BitmapUtils.createContactDrawable(context, holder.contact, 9));
                            }
                        }else if(!isOneToOneChat){
                            aBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.no_photo_group);
                            holder.photoView.setImageDrawable(new CircleDrawable(context, BitmapUtils.scaleToScreen(aBitmap, 9.0F)));
                        }else{
                            holder.photoView.setImageDrawable(BitmapUtils.createContactDrawable(context, holder.contact, 9));
                        }
                    } else {
                        if(service != null && service.isMessagingEnabled()) {
                            // always show default circle picture
                            if (!isOneToOneChat) {
                                //show default group chat picture.
                                aBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_photo_group);
                                Drawable d = new CircleDrawable(context, BitmapUtils.scaleToScreen(aBitmap, 9.0F));
                                holder.photoView.setImageDrawable(d);
                            } else {
                                aBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto_contactlist);
                                //Create a scaled circle bitmap
                                Drawable d = new CircleDrawable(context, BitmapUtils.scaleToScreen(aBitmap, 9.0F));
                                holder.photoView.setImageDrawable(d);
                            }
                        } else {
                            // Without photos and without messaging, the photo and its frame are
                            // removed from the layout altogether.
                            holder.photoView.setVisibility(View.GONE);
                            holder.photoFrame.setVisibility(View.GONE);
                        }
                    }
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setImageBitmap( isOneToOneChat? holder.contact.getStatusIcon() : null );
                    String title = chatContent.getDisplayTitle();

                    if(isOneToOneChat) {
                        title = holder.contact.getName2();
                    }

                    // Display title-{unread-count}
                    int unreadCount =  chatContent.getUnreadCount();
                    // With messaging the count goes to the badge view; without it the count is
                    // folded into the title through the unread-count format string with the
                    // direction-formatted name.
                    if(unreadCount > 0) {
                        if(service!= null && service.isMessagingEnabled()) {
                            holder.unreadView.setVisibility(View.VISIBLE);
                            holder.unreadView.setText(Integer.toString(unreadCount));
                        } else {
                            title = context.getString(R.string.LABEL_CHAT_TITLE_WITH_UNREAD_COUNT,
                                    SametimeApplication.getBidiTextHelper().formatCurrent(title), Integer.valueOf(unreadCount));
                        }

                    } else {
                        if(service!= null && service.isMessagingEnabled()) {
                            if(holder.unreadView != null )
                                holder.unreadView.setVisibility(View.GONE);
                        }
                    }
                    if(service!= null && service.isMessagingEnabled()){
                        if(isOneToOneChat) {
                            // The favorite flag view is only looked up for the messaging row
                            // layout, so it is only touched when messaging is enabled.
                            boolean isFavorite = (holder.contact!=null&& holder.contact.isWatched())?true:false;
                            holder.favoriteView.setVisibility(!isFavorite ? View.GONE : View.VISIBLE);
                        }else{
                            holder.favoriteView.setVisibility(View.INVISIBLE);
                        }
                    }

                    holder.nameView.setText( title );
                    holder.lastMsgView.setVisibility(View.VISIBLE);
                    holder.timeView.setVisibility(View.VISIBLE);

                    HistoryItem item = chatContent.getLatestChat();
                    if( item == null ){
                        holder.lastMsgView.setText( " " );
                        holder.timeView.setText( " " );
                    }
                    else {
                        // The latest message's display name is rendered as HTML in the last
                        // message view.
                        HtmlUtils.setHtmlText( holder.lastMsgView, item.getDisplayName() );

                        // Bold name and message mark a chat with unread messages only when
                        // messaging is enabled; otherwise the typeface is left as the recycled row
                        // had it.
                        if(service!= null && service.isMessagingEnabled()){
                            if( unreadCount > 0 ){
                                holder.lastMsgView.setTypeface( null, Typeface.BOLD );
                                holder.nameView.setTypeface( null, Typeface.BOLD );
                            }
                            else {
                                holder.lastMsgView.setTypeface( null, Typeface.NORMAL );
                                holder.nameView.setTypeface( null, Typeface.NORMAL );
                            }
                        }

                        // today's messages show their time, older ones the day
                        Time t = item.getTime();
                        if( t != null ){
                            // Both dates are compared as yyyyMMdd stamps: a message from the
                            // current day shows its time label, any earlier one a relative day
                            // name or an MMM dd date.
                            String text = AppUtils.formatTime( t, "yyyyMMdd" );
                            String today = AppUtils.getDateStamp();
                            if( today.equals( text ) == true ){
                                text = item.getTimeLabel().toString();
                            }
                            else {
                                text = AppUtils.getRelativeDayName( t,"MMM dd" );
                            }
                            holder.timeView.setText(text);
                        }
                    }

                }
            }

        @Override
        public int getCount() {
            // The count changes only when notifyDataSetChanged rebuilds the snapshot, not when the
            // model or files change.
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            // A negative or too large position returns null instead of throwing.
            Object result = null;
            if( items != null && position >= 0 && position < items.length ){
                result = items[position];
            }
            return result;
        }

        /**
         * Try avoid to rebuild the view if possible by using the one from cache.
         */
        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row through its ViewHolder tag, or inflates one of two row layouts
            // by the messaging flag; only the messaging layout fills unreadView and favoriteView.
            // The row is then filled by the item's type.
            AppLogger.fine("ChatListViewFragment.getView() is called");
            ViewHolder holder=null;
            if( convertView == null ){
                /**
                 * Create a new View object if there's no cached View available.
                 */
                holder = new ViewHolder();
                ChatService service = BaseEventFragment.getChatService();

                if( service != null && service.isMessagingEnabled()) {
                    // Inflating with a null parent leaves the row's own layout params unset; the
                    // list supplies them when it adds the row.
                    convertView = inflater.inflate(R.layout.sametime10_chatlistview_row, null);
                    holder.unreadView = (TextView)convertView.findViewById(R.id.unread_textview);
                    holder.favoriteView = (ImageView)convertView.findViewById(R.id.favorite_flag);
                } else {
                    convertView = inflater.inflate(R.layout.chatlistview_row, null);
                }
                holder.statusView = (ImageView)convertView.findViewById(R.id.status);
                holder.sectionView = (TextView)convertView.findViewById(R.id.section_indexer);
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.lastMsgView = (TextView)convertView.findViewById(R.id.last_msg);
                holder.timeView = (TextView)convertView.findViewById(R.id.time);
                holder.photoFrame = (RelativeLayout)convertView.findViewById(R.id.contactPhotoFrame);
                holder.photoView = (ImageView)convertView.findViewById(R.id.contactRow_photo);
                SametimeApplication.getBidiTextHelper().applyCurrentDirection(holder.nameView, true);
                SametimeApplication.getBidiTextHelper().applyCurrentDirection(holder.lastMsgView, true);

                if(BaseEventFragment.isTablet)
                    convertView.setBackgroundResource(R.drawable.contact_item_background);
                /**
                 * Store the "holder" which is a container for all the view objects.
                 * This allows us to reduce the number of lookups to the layout and
                 * improve scrolling performance.
                 */
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Chats and transcript files share one holder; each fill method hides the views it
            // does not use.
            Object item = this.getItem( position );
            if( item instanceof ChatContentWrapper){
                holder.chatItem = (ChatContentWrapper)item;
                updateActiveRow( holder );
            }else if(item instanceof PriorityFile){
                updateTranscriptRow( position, holder, (PriorityFile)item );
            }else{
                AppLogger.fine("ChatListViewFragment.getView() - holder wrapper is neither chat content nor transcripts");
                AppLogger.fine("ChatListViewFragment.getView() - thw wrapper is: "+ item.getClass().getName());
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Rebuilds items before notifying the list: active chats from the model, else the
            // search results while the field is visible, else a copy of chatHistories unless
            // TranscriptManager reports busy. In the busy case items is null and the list shows no
            // rows until a later refresh.
            AppLogger.fine("ChatListViewFragment.notifyDataSetChanged() - start");
            itemCount = 0;
            boolean isActiveSelection = isActiveListSelected();
            Object[] result = null;
            if( isActiveSelection ){
                AppLogger.fine("ChatListViewFragment.notifyDataSetChanged() - go to isActiveChatListSelected()");
                ChatListManager model = chatListModel;
                if( model != null ){
                    result = model.getChats();
                }
            }else if( isSearchVisible() ){
                AppLogger.fine("ChatListViewFragment.notifyDataSetChanged() - go to isSearchVisible()");
                List results = searchResults;
                if( results != null ){
                    result = new Object[results.size()];
                    results.toArray(result);
                }
            }else if( !TranscriptManager.isBusy() ){
                AppLogger.fine("ChatListViewFragment.notifyDataSetChanged() - go to Transcript code block");
                PriorityFile[] histories = chatHistories;
                if( histories != null ){
                    int max = histories.length;
                    result = new Object[max];
                    // chatHistories is copied into a new array, so a later reload that replaces
                    // chatHistories does not change the rows already shown.
                    System.arraycopy(histories, 0, result, 0, max);
                }
            }
            items = result;
            itemCount = result != null ? result.length : 0;
            AppLogger.fine("ChatListViewFragment.notifyDataSetChanged() itemCount = %s", Integer.valueOf(itemCount));
            super.notifyDataSetChanged();
        }

        /**
         * Fills a row for a transcript entry. At the root an entry is a per-person directory, or
         * the multiway folder, which only gets a label; below the root the row shows a date parsed
         * from the file name and text decoded from it.
         */
        public final void updateTranscriptRow( int position, ViewHolder holder, PriorityFile file ){
            AppLogger.fine("position: %d, file: %s",Integer.valueOf(position),file);
            holder.timeView.setText("");
            ImageView statusView = holder.statusView;
            statusView.setVisibility(View.GONE);
            TextView indexView = holder.sectionView;
            indexView.setVisibility(View.GONE); //  ensure that the indexView is hidden

            Date result = null;
            SametimeSession session = BaseEventFragment.getSession();
            ChatService service = BaseEventFragment.getChatService();
            // These two views exist only in the messaging row layout, so they are touched only
            // when a session and messaging are present.
            if( session != null && service != null && service.isMessagingEnabled()) {
                holder.unreadView.setVisibility(View.INVISIBLE);
                holder.favoriteView.setVisibility(View.INVISIBLE);
            }

            // while in the root list view check whether the file is the multiway folder
            File parent = file.getParentFile();
            boolean isInRootDir = false;
            // As in updateTitle, the root is recognized by comparing the parent's name with the
            // root's name.
            if( chatRootDir != null && parent.getName().equals(chatRootDir.getName()) == true ){
                isInRootDir = true;
            }
            AppLogger.fine("parent is root: %b",Boolean.valueOf(isInRootDir));
            if(isInRootDir == true) {
                if( isMultiwayFile( file ) == true ){
                    holder.nameView.setText( context.getString( R.string.LABEL_NWAY_HISTORY_ROOT ) );
                    holder.lastMsgView.setVisibility(View.GONE);
                    return;
                }else if( position == 1 && hasMultiwayFolder() == true ){
                    // at the second entry in the history list add a special indicator
                    // to separate the list with indexor
                    String tag = context.getString( R.string.LABEL_CHATLIST_SINGLE_PERSON_CHAT );
                    holder.sectionView.setText( tag );
                    holder.sectionView.setVisibility( isSearchVisible() ? View.GONE : View.VISIBLE );
                }
                // The directory name is decoded to a contact id; the contact's name replaces it
                // when a contact list exists, otherwise the id itself is shown without a photo.
                String personId = TranscriptManager.decodeFileName(file.getName());
                BuddyListManager list = BaseEventFragment.getContactList();
                if( list != null ){
                    Person person = list.getOrCreateContact( personId, null, false );
                    holder.nameView.setText( person.getName() );

                    SametimePreferences preferences = getSametimePreferences();
                    if( preferences.isDisplayContactsPhoto() == true ){
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.photoFrame.setVisibility(View.VISIBLE);
                        holder.photoView.setImageDrawable( BitmapUtils.createContactDrawable( context, person, 9) );
                    }
                    else{
                        holder.photoView.setVisibility(View.GONE);
                        holder.photoFrame.setVisibility(View.GONE);
                    }
                }else{
                    holder.nameView.setText( personId );
                    holder.photoView.setVisibility(View.GONE);
                    holder.photoFrame.setVisibility(View.GONE);
                }
            }

            // For a directory, its files are sorted by name and the first name gives the earliest
            // date; an empty directory gives an empty name, which parseDate turns into the current
            // date; a plain file has no listing and its own name is used.
            File[] files = file.listFiles();
            String filename = null;
            if( files != null ){
                if( files.length > 0 ){
                    Arrays.sort( files );
                    filename = files[0].getName();
                }
                else {
                    filename = "";
                }
            }
            else {
                filename = file.getName();
            }
            AppLogger.fine("filename: %s",filename);

            // display the timestamp in a readable form
            result = this.parseDate( filename );
            holder.lastMsgView.setVisibility(View.VISIBLE);
            if( isInRootDir == true ){
                String temp = "";
                // With two or more files the range reads the last file's date, " - ", then the
                // first file's date, so after the ascending sort the newer date comes first; a
                // directory with no files shows empty text.
                if( files != null && files.length > 1 ){
                    Date last = this.parseDate( files[files.length-1].getName() );
                    String date1 = this.formatDate( last );
                    String date2 = this.formatDate( result );
                    temp = date1 + " - " + date2;
                }else if( files != null && files.length == 1 ){
                    temp = this.formatDate( result );
                }
                holder.lastMsgView.setText( temp );
            }else{
                // Below the root the row label is the long date form of the date parsed from the
                // file name.
                String label = DateFormat.getLongDateFormat(context).format(result);
                if(isMultiwayFile(parent) == false ){
                    holder.nameView.setText( label );
                    // file extension should be removed before displaying
                    String decoded = TranscriptManager.decodeFileName(filename.endsWith(".dat")
                            ? filename.substring( 0, filename.length() - 4 ) : filename);
                    // The text starts three characters after "_%%", skipping the marker; without
                    // the marker indexOf returns -1 and the text from index 2 on is shown.
                    int dateEnd = decoded.indexOf( "_%%" );
                    setFormattedText( holder.lastMsgView, decoded.substring( dateEnd + 3 ) );
                }else{
                    // get individual info within the multiway chat from the file name
                    List participantList = TranscriptManager.parseTranscriptFileName(file);
                    holder.timeView.setText("");
                    // Entry 2 of the parsed file name is shown as the last message and entry 1 as
                    // the row name.
                    String txt = (String)participantList.get(2);
                    setFormattedText( holder.lastMsgView, txt );

                    holder.nameView.setText( (CharSequence)participantList.get(1) );
                    // A date header goes on the first row and on every row whose first eight
                    // characters, the date part parseDate reads, differ from those of the previous
                    // row.
                    if(position == 0) {
                        holder.sectionView.setVisibility(View.VISIBLE);
                        holder.sectionView.setText(label);
                    } else {
                        PriorityFile prevHis =    (PriorityFile)this.getItem(position-1);
                        String name = prevHis.getName();
                        name = name.substring(0, 8);
                        if(!name.equals(filename.substring(0, 8))) {
                            holder.sectionView.setVisibility(View.VISIBLE);
                            holder.sectionView.setText(label);
                        }
                    }
                }
                holder.photoView.setVisibility(View.GONE);
                holder.photoFrame.setVisibility(View.GONE);
            }
        }

         public final String formatDate(Date date) {
             // Uses the device's short date format for the current locale.
             return DateFormat.getDateFormat( context ).format(date);
         }

         public final void setFormattedText( TextView target, String text ){
           // Runs the stored text through the preferences' decrypt and renders the result as HTML.
           HtmlUtils.setHtmlText( target, SametimePreferences.getInstance().decrypt( text ) );
         }

         public final Date parseDate( String aFilename) {
           // Names shorter than eight characters give the current date and time unchanged.
           Date result = new Date();
           if( aFilename.length() >= 8 ){
             String value = aFilename;
             try{
               // Characters 0-3 are the year, 4-5 the month and 6-7 the day. The year is stored
               // minus 1900 and the month is zero-based, so a month field of 03 becomes 2. The day
               // is first set to 1 so that changing the month cannot overflow. On a parse error the
               // fields set so far are kept.
               result.setDate( 1 );
               result.setYear( Integer.parseInt( value.substring(0,4) ) - 1900 );
               result.setMonth( Integer.parseInt( value.substring(4,6) ) - 1 );
               result.setDate( Integer.parseInt( value.substring(6,8) ) );
             }catch( java.lang.NumberFormatException e ){
               AppLogger.fine( e + " while parsing transcript history file " + aFilename);
             }
           }
           return result;
         }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        /**
         * ViewHolder class is to keep the reference to each view item in the row
         * for better performance
         */
        public class ViewHolder {
            /**
             * The person shown on a one-to-one chat row; rows of other kinds keep whatever an
             * earlier binding left here.
             */
            public Person contact;
            public TextView sectionView;
            public TextView nameView;
            public TextView lastMsgView;
            public TextView timeView;
            /**
             * Filled only for the messaging row layout, like favoriteView, so both stay null for
             * the other layout.
             */
            public TextView unreadView;
            public ImageView statusView;
            public ImageView photoView;
            public ImageView favoriteView;
            public ChatContentWrapper chatItem;
            public RelativeLayout photoFrame;
        }
    } // ChatListAdapter

    @Override //GroupListener.PersonListener
    public void onPersonAdded(Person person) {
        // An added person is handled like a removed one: the list refreshes when the person
        // appears in an open chat or in the listed transcripts.
        onPersonRemoved(person);
    }
    @Override //GroupListener.PersonListener
    public void onPersonRemoved(Person Person) {
        // Looks for the person among open chats by id, then, on the history list, in each entry's
        // decoded name or its parent directory's decoded name; the first hit sends message 8.
        boolean sendToData = false;
        String personId = Person.getId();
        if( this.getChatById(personId) != null ){
            sendToData = true;
        }else if( this.isHistoryListSelected() == true && this.chatHistories != null ){
            // scan through transcripts for the person id & see if it matches
            for( File file: this.chatHistories ){
                String match = TranscriptManager.decodeFileName( file.getName() );
                if( personId.equals(match) == true ){
                    sendToData = true;
                    break;
                }else{
                    match = TranscriptManager.decodeFileName( file.getParentFile().getName() );
                    if( personId.equals(match) == true ){
                        sendToData = true;
                        break;
                    }
                }
            }
        }
        if( sendToData == true ){
            sendMessage(8 /*MSG_REFRESH_OPEN_CHAT_LIST*/);
        }
    }

    @Override //GroupListener.PersonListener
    public void onPersonsAdded(Set list){
        // On the active list at most one message 8 is sent, for the first added person with an
        // open chat.
        if( this.isActiveListSelected()==true){
            ChatContentWrapper chat;
            Iterator iter = list.iterator();
            while(iter.hasNext()==true){
                Person contact = (Person)iter.next();
                chat = getChatById(contact.getId() );
                if( chat != null ){
                    sendMessage(8 /*MSG_REFRESH_OPEN_CHAT_LIST*/);
                    break;
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////
    // HISTORY LISTENER INTERFACE IMPLEMENTATIONS                                         //
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override //HistoryListener
    public void onHistoryPrevented(ChatContentWrapper chat, boolean selected) {
    }

    @Override //HistoryListener
    public void onParticipantClosed(ChatContentWrapper chat) {
        // Chat model events are turned into numbered messages; handleMessage answers most of them
        // by rebuilding the adapter.
        sendMessage(31 /*MSG_TRANSCRIPT_LOADING_COMPLETED*/);
    }

    @Override //HistoryListener
    public void onTypingChanged(ChatContentWrapper history, String text, boolean isGroupMsg) {
    }

    @Override
    public void onChatUpdated(ChatContentWrapper history) {
        sendMessage(33 /*MSG_CHAT_HISTORY_LIST_CHANGED*/);
    }

    @Override
    public void onChatChanged(ChatContentWrapper history) {
        sendMessage(33 /*MSG_CHAT_HISTORY_LIST_CHANGED*/);
    }

    @Override //HistoryListener
    public void onUpgradedToConf(ChatContentWrapper history, String text, String convId, String sentTo){
        sendMessage(29 /*MSG_MESSAGE_SENT*/);
    }

    @Override //HistoryListener
    public void onUserEntered(ChatContentWrapper history, String text, String convId, String personId){
        sendMessage(30 /*MSG_NEW_MESSAGE_RECEIVED*/);
    }

    @Override //HistoryListener
    public void onUserDeclined(ChatContentWrapper history, String text){
    }

    @Override //HistoryListener
    public void onUserLeft(ChatContentWrapper history, String text, String sentTo){
        sendMessage(31 /*MSG_TRANSCRIPT_LOADING_COMPLETED*/);
    }

    @Override //HistoryListener
    public void onTextReceived(ChatContentWrapper chatWrapper, String message, String prefix, String chatGroupId, long messageId) {
        // The shared manager is fetched again rather than using chatListModel; tablets also get
        // message 16, which re-marks the selected row.
        final ChatListManager manager = BaseEventFragment.getChatListManager();
        if( manager != null ){
            manager.loadHistoryIfRecent( chatWrapper );
        }
        if(BaseEventFragment.isTablet)
            sendMessage(16 /*REFRESH_CHAT_LIST*/);

        sendMessage(26 /*MSG_TRANSCRIPT_AVAILABLE*/);
    }

    @Override //HistoryListener
    public void onConfTextReceived(ChatContentWrapper chatWrapper, String message, String prefix, String chatGroupId, long messageId) {
        // Unlike onTextReceived, message 16 is sent on every device, and no message 26 follows.
        final ChatListManager manager = BaseEventFragment.getChatListManager();
        if( manager != null ){
            manager.loadHistoryIfRecent( chatWrapper );
        }
        sendMessage(16 /*REFRESH_CHAT_LIST*/);
    }

    @Override //HistoryListener
    public void onTranscriptSaved(ChatContentWrapper chatWrapper, String message) {
        sendMessage(26 /*MSG_TRANSCRIPT_AVAILABLE*/);
    }

    @Override //HistoryListener
    public void onMessageAdded(ChatContentWrapper chatWrapper, String message) {
        sendMessage(16 /*REFRESH_CHAT_LIST*/);
    }

    @Override
    public void onTranscriptsChanged() {
        // Message 32 makes handleMessage reload the title and transcript list and rerun an open
        // search on the history list.
        sendMessage(32);
    }

    @Override
    public void onHiddenChanged(boolean state) {
        // When the fragment is shown again the selection is dropped; on tablets the checked row is
        // cleared and the rows are rebuilt at once.
        if( !state ){
            this.selectedChatId = "";
            if( BaseEventFragment.isTablet ){
                getListView().clearChoices();
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean handleMessage( Message msg ){
        // Message 16 re-marks the checked row on a visible tablet list and refreshes; 24 only
        // shows a toast; 25 reloads the files after a delete all; 32 reloads the history view; 8
        // and the listed ids only refresh. Unknown ids return false.
        int what = msg.what;
        if( what != 8 /*MSG_REFRESH_OPEN_CHAT_LIST*/ ){
            if( what == 16 /*REFRESH_CHAT_LIST*/ ){
                if( BaseEventFragment.isTablet && isVisible() ){
                    boolean setChecked=false;
                    ListView list = getListView();
                    // A missing, empty or blank selection clears the check; on the active list the
                    // model is sorted and the row whose chat id matches is checked, with the check
                    // cleared when no chat matches.
                    if(HtmlUtils.hasNonWhitespace(this.selectedChatId)==false){
                        list.clearChoices();
                    }else if(this.isActiveListSelected() ){
                        final ChatListManager model = this.chatListModel;
                        if( model != null ) {
                            model.sortChats();
                            ChatContentWrapper[] chats = this.chatListModel.getChats();
                            int position=0;
                            // The loop index is used as the row position; the adapter refresh
                            // below rebuilds its rows from getChats of the model just sorted.
                            for(ChatContentWrapper chat:chats){
                                if(this.selectedChatId.equals(chat.getChatId()) ){
                                    list.setItemChecked(position,true);
                                    setChecked= true;
                                    break;
                                }
                                position++;
                            }
                        }
                        if(setChecked==false) { list.clearChoices(); }
                    }else if(HtmlUtils.hasNonWhitespace(this.selectedChatId)==false)
                    {
                        list.clearChoices();
                    }
                }

                if( chatAdapter != null) {
                    chatAdapter.notifyDataSetChanged();
                }
                return true;
            }
            switch( what ){
                case 23 /*MSG_TRANSCRIPT_LIST_CHANGED*/:
                case 26 /*MSG_TRANSCRIPT_AVAILABLE*/:
                case 27 /*MSG_CLOSE_INSTANT_CHAT*/:
                case 28 /*MSG_CLOSE_ALL_INSTANT_CHAT*/:
                case 29 /*MSG_MESSAGE_SENT*/:
                case 30 /*MSG_NEW_MESSAGE_RECEIVED*/:
                case 31 /*MSG_TRANSCRIPT_LOADING_COMPLETED*/:
                case 33 /*MSG_CHAT_HISTORY_LIST_CHANGED*/:
                    break;

                case 24:
                    // Message 24 returns without refreshing the adapter.
                    showToast(R.string.MSG_CHATLIST_TRANSCRIPT_DELETED, 1);
                    return true;

                case 25 /*MSG_ALL_TRANSCRIPT_DELETED*/:
                    // Sent once the background delete of deleteTranscriptFiles has finished;
                    // chatHistories is reloaded here before the common adapter refresh below.
                    showToast(R.string.MSG_CHATLIST_ALL_TRANSCRIPT_DELETED, 1);
                    reloadTranscriptFiles();
                    break;

                case 32:
                    // Acts only on the history list: title and files are reloaded, and an open
                    // search is rerun with the title kept hidden.
                    if( isHistoryListSelected() ){
                        updateTitle();
                        reloadTranscriptFiles();
                        if( isSearchVisible() ){
                            searchChats(searchField.getText().toString());
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    break;

                default:
                    return false;
            }
        }

        if( chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Closes the retrieving dialog that onStart may have shown.
        dismissProgress();
    }

    // A common method that dismisses the progress dialog
    public final void dismissProgress() {
        // Any exception thrown by dismiss is logged and otherwise ignored.
        if(waitDialog!=null && waitDialog.isShowing()){
            try{
                waitDialog.dismiss();
            }catch(Exception e){
                AppLogger.fine("%s occurred while dismissing %s",e,waitDialog);
            }
        }
    }

    public final void showRetrievingProgress() {
        // An earlier dialog is dismissed first so only the newest one is held in waitDialog.
        // getContext must be non-null, so this runs while attached.
        dismissProgress();
        waitDialog = new ProgressDialog(getContext());
        waitDialog.setMessage(getResources().getString(R.string.CHATLIST_VIEW_RETRIEVING_CHATS));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();
    }

    @Override //SharedPreferenceChangeListener
    public void onSharedPreferenceChanged( SharedPreferences prefs, String keyName ) {
        ChatService service = BaseEventFragment.getChatService();
        // A change of the transcript preference closes every open chat while messaging is
        // disabled; other keys are ignored.
        if(null != service && !service.isMessagingEnabled() && keyName.equals("enableTranscripts")) {
            closeAllChats();
        }
    }

    public void refreshChatList(){
        // Message 16 is only sent for a tablet list that is currently visible.
        if(BaseEventFragment.isTablet && this.isVisible()){
            sendMessage(16 /*REFRESH_CHAT_LIST*/);
        }
    }

    /**
     * Deletes the content of the current directory on a background thread.
     */
    public void deleteTranscriptFiles() {
        // currentDir is captured before the thread starts, so browsing during the delete does not
        // change its target; the thread runs at the lowest priority and sends message 25 when
        // done.
        final File dir = currentDir;
        if (dir != null) {
            Thread chldrnDelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //recursively delete all files and folders
                    //within the current directory
                    TranscriptManager.deleteTranscriptDir(dir);
                    sendMessage(25 /*MSG_ALL_TRANSCRIPT_DELETED*/);
                }
            }, "ChatListView.deleteChildrenFiles");
            chldrnDelThread.setPriority(Thread.MIN_PRIORITY);
            chldrnDelThread.start();
        }
    }

    @Override
    public boolean handleBackPressed() {
        // the return value tells whether the back action was handled here
        boolean handled = false;

        // On the history list a back press first leaves search mode, then climbs one directory at
        // a time until currentDir's name equals the root's; on the active list it is never
        // consumed.
        if(this.isHistoryListSelected() ) {
            if( this.isSearchVisible() ) {
                    hideSearchField();
                    updateTitle();
                    sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
                    handled = true;
            } else if( !chatRootDir.getName().equals(currentDir.getName()) ) {
                // navigate one level up in the history directories
                currentDir = currentDir.getParentFile();
                reloadTranscriptFiles();
                updateTitle();
                sendMessage(23 /*MSG_TRANSCRIPT_LIST_CHANGED*/);
                handled = true;
            }
        }
        return handled;
    }

    /** True when a chat is selected that the chat list no longer holds (it was closed or removed). */
    public boolean isSelectionRemoved() {
        final ChatListManager model = this.chatListModel;
        // hasNonWhitespace is checked first, so having no selection never counts as removed.
        return HtmlUtils.hasNonWhitespace(this.selectedChatId)
                && (model == null || model.findChat(this.selectedChatId) == null);
    }

    public void clearSelection() {
        // Same as setSelectedChatId with the empty string, which also refreshes a visible tablet
        // list.
        setSelectedChatId("");
    }
}
