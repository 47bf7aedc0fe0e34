/*
 * Shows the people and subgroups of one contact-list group in a list. The group comes from the
 * GROUP_ID argument, or the root group when that is missing or unknown. Long-press menus, the
 * options menu and item clicks act on that list, and the chosen Person or Group is kept in public
 * fields. The nested ContactDialogFragment reads those fields through its target fragment to build
 * its remove and rename dialogs. Buddy-list callbacks arrive between onStart and onStop, become
 * what-codes through sendMessage, and are handled in handleMessage, which refreshes the adapter
 * and the breadcrumb. A static owner field makes only the fragment that built a context menu act
 * on its items.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.prefs.ContactListAdapter;
import app.common.PermissionPrompts;
import app.log.AppLogger;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.CallUtils;
import app.device.ColonLengthFilter;
import app.listeners.BuddyListManager;
import app.listeners.GroupListener.CountListener;
import app.listeners.GroupListener.GroupNodeListener;
import app.listeners.GroupListener.PersonListener;
import app.listeners.Group;
import app.listeners.Person;
import app.session.ChatService;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AddGroupView;
import com.ibm.android.sametime.ui.AnnouncementView;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import com.ibm.android.sametime.ui.ContactManager;
import com.ibm.android.sametime.ui.ContactsSearchView;
import com.ibm.android.sametime.ui.NwayInviteOthers;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;

import java.util.List;
import java.util.Set;

/**
 * This fragment lists a group's contacts and subgroups.
 * 
 * It shows the contacts of the current group and registers to be notified
 * of changes to the contact list.
 */
public class ContactViewFragment extends BaseEventFragment
        implements CountListener, PersonListener, GroupNodeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the fragment that last built a context menu. It is set at the end of
     * onCreateContextMenu and checked in onContextItemSelected(MenuItem), so only the instance that built the menu
     * acts on its selection; the early returns in onCreateContextMenu leave it unchanged.
     */
    public static Object m_contextMenuOwner;

	// Current group being displayed by this ContactViewFragment
	public Group m_CurrentGroup;
	/**
	 * Last person picked by a long-press or a list click. The dialogs, the favorites actions and
	 * the export step after the permission result all read it. No shown code clears it, so it can
	 * still hold an earlier selection.
	 */
	public Person m_SelectedPerson;
	/**
	 * Last group picked by a long-press or a context item. ContactDialogFragment reads it for the
	 * rename and remove dialogs. No shown code clears it.
	 */
	public Group m_SelectedGroup;
    /**
     * Breadcrumb view, assigned in onCreateView. It is null before then, so updateBreadcrumb and
     * the M_HANDLE_UPDATEUI case check it first.
     */
    public TextView m_GroupText;
    
	// Adapter contained grouplist and contactlist from ContactList module
	public ContactListAdapter m_Adapter;

    
    /**
     * Returns a new instance of this fragment for the given arguments.
     */
    public static ContactViewFragment newInstance(Bundle args) {
    	
    	// When args is null the fragment has no arguments. initCurrentGroup then falls back to the
    	// root group, and isHighlightSelection returns false.
    	ContactViewFragment f = new ContactViewFragment();

        // Supply group id as an argument.
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }
    

    /**
     * Does nothing unless the fragment is visible. requestLayout makes the list lay out again so
     * the cleared checked state shows on screen.
     */
    public void clearSelection() {
    	if (isVisible()) {
    		ListView listView = getListView();
    		listView.clearChoices();
    		listView.requestLayout();
    	}
    }
    
    public Group getCurrentGroup() {
    	return m_CurrentGroup;
    }
    
    /**
     * When true, onActivityCreated turns on single-choice mode. That lets M_HANDLE_SELECT_CONTACT
     * mark one row as checked. Missing arguments or a missing flag give false.
     */
    public boolean isHighlightSelection() {
    	Bundle args = getArguments();
    	return null != args && args.getBoolean("com.ibm.android.sametime.HIGHLIGHT_SELECTION", false);
    }
    
    /**
     * Load the group being displayed, using GROUP_ID if set.
     * Select rootGroup as currentGroup if necessary.
     */
    public void initCurrentGroup() {
    	// Without a session, m_CurrentGroup keeps its previous value (null on the first call), and
    	// the later null checks throughout the fragment then skip most work.
    	SametimeSession session = getSession();
    	if (session == null) {
    		return;
    	}
    	BuddyListManager buddyListManager = session.getConversations();
    	// Starts from the root group so that a missing, empty or unknown GROUP_ID still leaves a
    	// group to display.
    	m_CurrentGroup = buddyListManager.getRootGroup();
        AppLogger.d("init group is RootGroup: %s", m_CurrentGroup);
    	
    	String groupId = null;
	    Bundle args = getArguments();
	    if (args != null) {
	    	groupId = args.getString("com.ibm.android.sametime.GROUP_ID");
	    	AppLogger.d("GROUP_ID: %s", groupId);
	    	// TextUtils.isEmpty is true for both null and an empty string, so neither one triggers
	    	// a lookup.
	    	if (!TextUtils.isEmpty(groupId)) {
		    	Group g = buddyListManager.getGroup(groupId);
		    	if (null != g) {
		    		m_CurrentGroup = g;
		    	} else {
		    		AppLogger.d("findGroup(%s) return null", groupId);
		    		// An unknown id keeps the root group as the current group and reports result
		    		// -2 through the session's notifyResult.
		    		session.notifyResult(-2);
		    	}
	    	}
	    }

        AppLogger.d("final groupId: %s", m_CurrentGroup);
    }
    
    /**
     * Create ContactListAdapter based on current group, then bind it to the list view.
     */
    public void createAdapter() {
    	// Create m_Adapter with group node data
    	m_Adapter = new ContactListAdapter(getActivity(), m_CurrentGroup);
    	// setListAdapter needs the list view to exist. That is why this is called from
    	// onActivityCreated, after onCreateView has inflated the layout.
    	setListAdapter(m_Adapter);
    }
    

    /**
     * Does nothing until both the group and the adapter exist. This makes it harmless to call from
     * handleMessage and onStart before setup has finished.
     */
    public final void refreshAdapter() {
    	// Update the adapter properly
    	if (null != m_CurrentGroup && null != m_Adapter) {
    		m_Adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Tablets show the group's plain name and phones its qualified name. Both are formatted for
     * text direction with the "breadcrumbs" tag. Nothing happens if the view or the group is
     * missing.
     */
    public final void updateBreadcrumb() {
        if (m_GroupText != null && m_CurrentGroup != null) {
            m_GroupText.setText(SametimeApplication.getBidiTextHelper().formatWithDirection(
                    BaseEventFragment.isTablet ? m_CurrentGroup.getName() : m_CurrentGroup.getQualifiedName(), "breadcrumbs"));
        }
    }
    
    /**
     * The current group's id goes into the intent so the search opens inside that group. With no
     * current group the extra is left out.
     */
    public final void openContactSearch() {
        Intent intent = new Intent(getActivity(), ContactsSearchView.class);

        // Open up the contact search in the current group view
        AppLogger.d("before search, current group: %s", m_CurrentGroup);
        if (m_CurrentGroup != null) {
            intent.putExtra("com.ibm.android.sametime.GROUP_ID", m_CurrentGroup.getId());
        }
        startActivity(intent);
    }
    
    /**
     * Passes the current group's id, when there is one, to the add-group screen under the same
     * GROUP_ID key.
     */
    public final void openAddGroupView() {
        AppLogger.d("show AddGroupView");
        Intent intent = new Intent(getActivity(), AddGroupView.class);
        if (m_CurrentGroup != null) {
            intent.putExtra("com.ibm.android.sametime.GROUP_ID", m_CurrentGroup.getId());
        }
        startActivity(intent);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
    	// The group has to be resolved before the layout is built, because the breadcrumb's
    	// visibility and text depend on it.
    	initCurrentGroup();
        
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.contactsview, container, false);
        
        view.setBackgroundResource(com.pelrara.android.R.color.WHITE);
        
        m_GroupText = (TextView) view.findViewById(R.id.group_text);
        
	    if (m_CurrentGroup != null) {
	        BuddyListManager buddyListMgr = getContactList();

	        if (buddyListMgr != null) {
	            // The breadcrumb is hidden at the root group and shown for any subgroup. If the
	            // buddy-list manager is null, the layout's own visibility stays as it is.
	            m_GroupText.setVisibility(m_CurrentGroup == buddyListMgr.getRootGroup() ? View.GONE : View.VISIBLE);
	        }
	        updateBreadcrumb();
	    }
        
        // Setting a click listener makes the breadcrumb clickable, so taps on it are consumed here
        // and do nothing.
        m_GroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        
        return view;
    }


	/**
	 * On the main activity this shows or hides the action bar to match the mode. It then drops
	 * every checked row and redraws the list.
	 */
	public void onSelectionModeChanged(boolean selectionMode) {
    	FragmentActivity owner = getActivity();
        if (owner instanceof SametimeMain) {
            ((SametimeMain)owner).setActionBarVisible(selectionMode);
        }
        getListView().clearChoices();
        m_Adapter.notifyDataSetChanged();
    }
    
	/**
	 * Passes the id as the message object. M_HANDLE_SELECT_CONTACT checks the tablet and
	 * visibility conditions again, because they can change before the message is handled.
	 */
	public void selectContactById(String id) {
		if (isTablet && isVisible()) {
			sendMessage(M_HANDLE_SELECT_CONTACT, 0, 0, id);
		}
	}
    
	
    /**
     * Add the person to Favorites and display a message about the result.
     */
    public final void addToFavorites(Person person) {
    	// addFavorite's boolean result chooses the toast: true gives the added message with the
    	// person's name, false gives the already-present message. A null person or a missing
    	// manager shows no toast.
    	AppLogger.d("person: %s", person);
    	BuddyListManager buddyListManager = getContactList();
        if (person != null && buddyListManager != null) {
	        String message = buddyListManager.addFavorite(person)
	                ? getString(R.string.MSG_ADD_TO_FAVORITE, SametimeApplication.getBidiTextHelper().formatCurrent(person.getName()))
	                : getString(R.string.MSG_FAVORITE_ALREADY_HAS_THE_SAME_CONTACT);
	        showToast(message, Toast.LENGTH_SHORT);
        }
    }


	@Override
	public void onDestroy() {
		super.onDestroy();	    	
        if (m_CurrentGroup != null) {
            if (m_CurrentGroup.isPublic()) {
                // A public group shown here is collapsed again when onDestroy runs, undoing the expand
                // done before opening it.
                m_CurrentGroup.clear();
            }
        }
        // Undoes the preference registration done in onCreate, so the pairing follows the create
        // and destroy lifecycle.
        getSametimePreferences().unregisterListener(this);
	}

	/**
    * Remove the person from the favorites list and display an informative message about the
    * result.
    */
   public void removeFromFavorites(Person person) {
   	// Always shows a toast. A null person, a missing manager and a false result from
   	// removeFavorite all lead to the same fixed error text.
   	AppLogger.d("person: %s", person);
       String message;
       BuddyListManager buddyListManager = getContactList();
       if (person != null && buddyListManager != null
       		&& buddyListManager.removeFavorite(person)) {
           message = getString(R.string.MSG_REMOVE_FROM_FAVORITE, SametimeApplication.getBidiTextHelper().formatCurrent(person.getName()));
       } else {
           message = "Error during delete from Favorites!"; // NON-NLS
       }
       showToast(message, Toast.LENGTH_SHORT);
   }
   
	/**
	 * Assign an N-Way invitation to other peers to start a group chat. Start the group
	 * invitation view.
	 * 
	 */
	public final void inviteToGroup(Group grp) {
		// The current user's id is sent both as the inviter and as the only joined participant,
		// together with the group's id. A null state or a null group starts nothing.
		Person state = getSession().getState();
		if (null == state || null == grp) {
			return;
		}
		
		String inviterId = state.getId();
		Intent intent = new Intent( getActivity(),
				NwayInviteOthers.class).putExtra("com.ibm.android.sametime.INVITER_ID", inviterId)
				.putExtra("com.ibm.android.sametime.JOINED_PARTICIPANTS", new String[] { inviterId })
				.putExtra("com.ibm.android.sametime.GROUP_ID", grp.getId());
		startActivity(intent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Give the list a menu
		setHasOptionsMenu(true);
		// Single-choice mode is set before the adapter is attached, so setItemChecked in
		// M_HANDLE_SELECT_CONTACT can keep one row checked.
		if (isHighlightSelection()) {
			getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);			
		}
		// Created here rather than in onCreateView, because setListAdapter needs the fragment's
		// list view to be in place.
		createAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pairs with the registration in onResume, so long-press menus only work while the
		// fragment is resumed.
		unregisterForContextMenu(getListView());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// register event listener for certain events
		getSametimePreferences().registerListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered on each resume because onPause unregisters it.
		registerForContextMenu(getListView());
	}

	/**
	 * The dialog id goes in as the target request code. ContactDialogFragment reads it with
	 * getTargetRequestCode to pick which dialog to build. Without a fragment manager no dialog is
	 * shown.
	 */
	public final void showContactDialog(int dialogId) {
        DialogFragment newFragment = new ContactDialogFragment();
        ((ContactDialogFragment)newFragment).setTargetFragment(this, dialogId);
		FragmentManager fm = getFragmentManager();
        if (fm != null) {
        	newFragment.show(fm, "dialog");
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The buddy-list listener is off while the fragment is stopped. Refreshing on start picks
		// up any changes made during that gap.
		refreshAdapter();

		BuddyListManager buddyListManager = getContactList();
	    if (buddyListManager != null) {
			// Registered here and removed in onStop, so buddy-list callbacks arrive only between those
			// two calls.
			buddyListManager.addListener(this);
	    }    
	}

	@Override
	public void onStop() {
		super.onStop();
		BuddyListManager buddyListManager = getContactList();
	    if (buddyListManager != null) {
			// Removing the listener here, after adding it in onStart, keeps callbacks from
			// reaching a stopped fragment.
			buddyListManager.removeListener(this);
	    }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// An empty menu is left here. No items are added and the owner field is not claimed.
		if (null == m_CurrentGroup || null == m_Adapter) {
			AppLogger.d("exiting due to currentGroup = %s, adapter = %s",
					m_CurrentGroup, m_Adapter);
		    return;
		}

		if (!(menuInfo instanceof AdapterContextMenuInfo)) {
			AppLogger.d("exiting due to invalid menuInfo = %s", menuInfo);
			return;
		}
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// info.position indexes the adapter, whose rows are Person or Group objects. Any other row
		// type gets a menu with no items, but the owner field is still claimed below.
		Object item = m_Adapter.getItem(info.position);
		if (item instanceof Person) {
			m_SelectedPerson = (Person) item;
			
			populateContextHeader(menu, m_SelectedPerson);
			
			Context context = getSametimeContext();
			if (null != context) {
				// Both call items need a context. Audio also needs canVoiceChat, and video needs
				// canStartAvChatWith.
				if (AvCallUtils.canVoiceChat(m_SelectedPerson, context)) {
					menu.add(1, R.id.menu_call_item, 2, R.string.MENU_AUDIO_CHAT);
				}
				if (AvCallUtils.canStartAvChatWith(m_SelectedPerson)) {
					menu.add(1, R.id.menu_video_chat_item, 3, R.string.MENU_VIDEO_CHAT);
				}
			}
			
			// Items in group 1 start an action and items in group 2 edit the contact. The order
			// numbers set their positions. For an online person in a group, able to audio and
			// video call, the menu reads Announcement(1), Audio(2), Video(3), Rename(4),
			// Remove(5), Favorites(6), Export(7).
			menu.add(1, R.id.menu_contact_options_contact_export, 7,
					        R.string.LABEL_BIZCARD_ACTIONS_EXPORT);
			
			// Rename and remove act on group membership, so they are only offered when the person
			// belongs to at least one group.
			boolean hasGroups = !m_SelectedPerson.getGroups().isEmpty();
			if (hasGroups) {
				menu.add(
						2, R.id.menu_contact_options_contact_rename, 4, R.string.MENU_CONTACT_RENAME);
				menu.add(
						2, R.id.menu_contact_options_contact_remove, 5, R.string.MENU_CONTACT_REMOVE);
			}

			// The favorites item flips on isWatched: a watched person gets remove, anyone else
			// gets add.
			if (m_SelectedPerson.isWatched()) {
				AppLogger.d("[ContactView] onCreateContextMenu, already in favorites");
				menu.add(
						2, R.id.menu_contact_options_remove_favorite, 6, R.string.MENU_REMOVE_FROM_FAVORITE);
			} else {
				AppLogger.d("[ContactView] onCreateContextMenu, not in favorites");
				menu.add(
						2, R.id.menu_contact_options_add_favorite, 6, R.string.MENU_ADD_TO_FAVORITE);
			}
			
			if (m_SelectedPerson.isOnline()) {
				menu.add(1, R.id.menu_announcement_item, 1, R.string.LABEL_ANNOUNCEMENT);
			}
		} else if (item instanceof Group) {
			m_SelectedGroup = (Group) item;
			// Groups get a custom header view: the name on the first line and a public or private
			// label on the second.
			TextView contextHeader = new TextView(getActivity());
			contextHeader.setPadding(15, 10, 10, 10);
			contextHeader.setTextAppearance(getActivity(), R.style.ContactListGroupTitle);
			contextHeader.setTextColor(Color.BLACK);
			contextHeader.setText(SametimeApplication.getBidiTextHelper().formatCurrent(m_SelectedGroup.getName()));
			contextHeader.append("\n");
			contextHeader.append(getString(m_SelectedGroup.isPublic()
						? R.string.CONTACTS_PUBLIC_GROUP
						: R.string.CONTACTS_PRIVATE_GROUP));
			menu.setHeaderView(contextHeader);
			
			// Public groups cannot be renamed. Remove, announcement and group chat are offered for
			// every group.
			if (!m_SelectedGroup.isPublic()) {
				menu.add(1, R.id.menu_contact_options_group_rename, 1, R.string.MENU_GROUP_RENAME);
			}
			
			menu.add(1, R.id.menu_contact_options_group_remove, 1, R.string.MENU_GROUP_REMOVE);
			menu.add(1, R.id.menu_announcement_item, 1, R.string.LABEL_ANNOUNCEMENT);
			menu.add(1, R.id.menu_start_group_chat, 1, R.string.MENU_CHAT_START_GROUP_CHAT);
		}
		
		// Claims the menu so that onContextItemSelected in this instance will act on the chosen
		// item.
		m_contextMenuOwner = this;
	}
	
	/**
	 * When hasName2 is false, an update is requested for the person. The header is still built at
	 * once from the data the person holds now, with an icon made at size 12.
	 */
	public void populateContextHeader(ContextMenu menu, Person selectedPerson) {
	    // Fetch the biz card for the selected person and its thumbnail icon, since
	    // we're going to display them in the context menu
	    if (!selectedPerson.hasName2()) {
	        selectedPerson.requestUpdate();
	    }

	    Drawable icon = BitmapUtils.createContactDrawable(getActivity(), selectedPerson, 12);
	    menu.setHeaderIcon(icon);

	    // Display the contact's name in the context menu
	    String contactName = SametimeApplication.getBidiTextHelper().formatCurrent(selectedPerson.getName());
	    menu.setHeaderTitle(contactName);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Posts the work to the UI thread, because the adapter must only be notified there. Only
		// the displayContactsPhoto key causes a redraw. With no activity attached, the change is
		// ignored.
		if (null != getActivity()) {
			getActivity().runOnUiThread(new Runnable() {
			    public void run() {
				    if ("displayContactsPhoto".equals(key)) {
				        if (null != m_Adapter) {
				            m_Adapter.notifyDataSetChanged();
				        }
				    }
			    }
			});
		}
	}


	@Override
	public void onPersonChanged(Person person) {
		// A refresh is requested for a direct member (depth 0), or for a nested member when the
		// session lacks protocol V5, or for a person with no groups. For example, depth 2 on a V5
		// session for a person with groups sends nothing, while the same person on a non-V5
		// session refreshes.
		if (m_CurrentGroup != null) {
		    
		    ChatService chatService = getChatService();
		    boolean isProtocolV5 = chatService != null && chatService.supportsProtocolV5();
		    int depth = m_CurrentGroup.findPersonDepth(person);
			if ((depth == 0)
			        || (depth > 0 && !isProtocolV5)
			        ||  !person.hasGroups()) {
				// Update adapter for any group with matched contact.
				sendMessage(REFRESH_LIST);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The announcement item starts with null person and group ids. Group chat invites the
		// displayed group. Unknown items return false so other handlers can take them.
		switch (item.getItemId()) {
		case R.id.menu_announcement_item:
			AnnouncementView.start(getActivity(), null, null);
			return true;
		case R.id.menu_contact_add:
			openContactSearch();
			return true;
		case R.id.menu_group_add:
			openAddGroupView();
			return true;
		case R.id.menu_start_group_chat:
			inviteToGroup(m_CurrentGroup);
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		clearActivityResult();
		// export the contact once the contacts permission has been granted
		if (requestCode == 16385 && resultCode == 0
				&& PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.WRITE_CONTACTS")) {
			// Exports the person stored when the export item was chosen. The request code must
			// match the 16385 used in onContextItemSelected, and the result code must be 0.
			ContactManager.exportContact(getActivity(), m_SelectedPerson);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		FragmentActivity owner = getActivity();
		// An empty menu is left alone. The drawer check and the visibility changes only run when
		// the menu has items.
		if (!AppUtils.isMenuEmpty(menu)) {
			// An open drawer clears the whole menu. Otherwise items are shown only while a
			// protocol V5 session exists and isVisible() holds.
			boolean drawerOpen = owner instanceof ChatDrawerMain && ((ChatDrawerMain) owner).isDrawerOpen();
			if (drawerOpen) {
				menu.clear();
			} else {
				SametimeSession session = SametimeSession.getCurrent();
				// Here "connected" means a current session exists, that session is connected, and
				// this fragment is visible. The add and announcement items are hidden whenever any
				// of these is false.
				boolean connected = session != null && session.isConnected() && isVisible();

				MenuItem addItem = menu.findItem(R.id.menu_add_item);
				if (addItem != null) {
					addItem.setVisible(connected);
				}
				MenuItem announcementItem = menu.findItem(R.id.menu_announcement_item);
				if (announcementItem != null) {
					announcementItem.setVisible(connected);
				}
				MenuItem groupChatItem = menu.findItem(R.id.menu_start_group_chat);
				if (groupChatItem != null) {
					// group chat is only offered for a non-root group with members
					boolean showGroupChat = false;
					// Group chat is shown only on a tablet while connected, for a current group
					// that is not the root and has at least one member from getMembers(false).
					if (connected && isTablet && m_CurrentGroup != null) {
						BuddyListManager buddyListManager = getContactList();
						if (buddyListManager != null && m_CurrentGroup != buddyListManager.getRootGroup()
								&& m_CurrentGroup.getMembers(false).length > 0) {
							showGroupChat = true;
						}
					}
					groupChatItem.setVisible(showGroupChat);
				}
			}
		}
	}

	/**
	 * These what-codes share one handleMessage switch and must stay distinct.
	 * M_HANDLE_PERSON_RENAMED is also passed to PersonDialogFragment.showForPerson.
	 */
	private static final int M_HANDLE_UPDATEUI = 1;
	private static final int M_HANDLE_PERSON_ADDED = 2;
	private static final int M_HANDLE_PERSON_RENAMED = 5;
	private static final int M_HANDLE_PERSON_NOT_AVAIL = 6;
	private static final int M_HANDLE_PERSON_REMOVED = 7;
	private static final int REFRESH_LIST = 8;
	private static final int M_HANDLE_GROUP_CHANGED = 13;
	private static final int M_HANDLE_SELECT_CONTACT = 16;
	private static final int M_HANDLE_GROUP_EXPANDED = 46;
	private static final int M_HANDLE_GROUP_REMOVED = 47;
	private static final int M_HANDLE_GROUP_ADDED = 48;

	/**
	 * These ids are passed as target request codes and read back in
	 * ContactDialogFragment.onCreateDialog, so they must stay distinct. The 111 and 112 dialogs
	 * are opened from the remove-contact choice dialog, not from the context menu.
	 */
	private static final int DIALOG_RENAME_GROUP = 101;
	private static final int DIALOG_REMOVE_CONTACT = 106;
	private static final int DIALOG_REMOVE_GROUP = 109;
	private static final int DIALOG_REMOVE_FROM_ALL_GROUPS = 111;
	private static final int DIALOG_REMOVE_FROM_SELECTED_GROUP = 112;

	@Override
	public boolean handleMessage(Message msg) {
		// A case that ends in break falls through to the shared tail, which refreshes the adapter
		// and breadcrumb and returns true. A case that returns true inside skips the tail. Codes
		// with no case, such as M_HANDLE_PERSON_NOT_AVAIL, return false.
		switch (msg.what) {
		case M_HANDLE_UPDATEUI:
			if (m_GroupText != null) {
				m_GroupText.setVisibility(View.GONE);
			}
			break;
		case REFRESH_LIST:
			// While the buddy list is busy, this skips the direct notify below. It still reaches
			// the shared tail through the break.
			if (getContactList().isBusy()) {
				break;
			}
			// fall through
		case M_HANDLE_PERSON_RENAMED:
			// A rename only redraws the rows and returns at once, without updating the breadcrumb.
			if (null != m_CurrentGroup && m_Adapter != null) {
					m_Adapter.notifyDataSetChanged();
			}
			return true;
        case M_HANDLE_PERSON_ADDED:
        case M_HANDLE_PERSON_REMOVED:
        case M_HANDLE_GROUP_CHANGED:
        case M_HANDLE_GROUP_EXPANDED:
        case M_HANDLE_GROUP_REMOVED:
            break;
        // If the message object is a Group and the main activity exists, its title is set to the
        // new group's name. The tail then refreshes the list.
        case M_HANDLE_GROUP_ADDED:
            AppLogger.d("update bread crump and refresh contactlist");
            SametimeMain sametimeMain = SametimeMain.getInstance();
            if (sametimeMain != null && msg.obj instanceof Group) {
                Group group = (Group) msg.obj;
                sametimeMain.onTitleSet(group.getName());
            }
            break;
			
		// Scans the adapter in order and compares each Person or Group id with the requested one.
		// The first match is checked, and no match clears every choice. For example, an id found
		// at position 3 calls setItemChecked(3, true).
		case M_HANDLE_SELECT_CONTACT:
			if (isTablet && isVisible() && msg.obj instanceof String) {
                String id = (String) msg.obj;
				int index = -1;
				Object item;
				for (int i = 0, len = m_Adapter.getCount(); i < len; i++) {
					item = m_Adapter.getItem(i);
					String itemId = null;
                    if (item instanceof Person) {
                        itemId = ((Person) item).getId();
                    } else if (item instanceof Group) {
                        itemId = ((Group) item).getId();
                    }
                    if (null != itemId && itemId.equals(id)) {
                        index = i;
                        break;
                    }
				}
				if (index > -1) {
					getListView().setItemChecked(index, true);
				} else {
					getListView().clearChoices();
				}
                m_Adapter.notifyDataSetChanged();
			}
			
			break;
		default:
            return false;
		}
        AppLogger.d("refresh contactlist");
        refreshAdapter();
        updateBreadcrumb();
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// Vaguely safe check for now, but a better check may be
		// needed at some point.
		if (m_contextMenuOwner != this) {
			// Returning false lets the framework pass the item on to the fragment that did build
			// the menu.
			return false;
		} else {
			// Resetting the owner means a later selection cannot match a menu that has already
			// been used.
			m_contextMenuOwner = null;
		}

        final ContextMenu.ContextMenuInfo menuInfo = aItem.getMenuInfo();
        if (!(menuInfo instanceof AdapterContextMenuInfo)) {
            AppLogger.d("exiting due to invalid menuInfo = %s", menuInfo);
            return false;
        }

        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The row is read again from the menu's position, and the selection fields are updated
        // from it. A row that is neither a Person nor a Group is rejected.
        final Object item = m_Adapter.getItem(info.position);
        AppLogger.d("item: %s", item);

        if (item instanceof Person) {
            m_SelectedPerson = (Person) item;
        } else if (item instanceof Group) {
            m_SelectedGroup = (Group) item;
        } else {
            return false;
        }

		String groupId = null;
		String personId = null;
		
		switch (aItem.getItemId()) {
		case R.id.menu_start_group_chat:
			inviteToGroup(m_SelectedGroup);
			return true;
		case R.id.menu_video_chat_item:
			CallUtils.startVideoCall(m_SelectedPerson.getId(), getActivity());
			return true;
		// Exactly one id is filled in: the group's id for a group row, the person's id otherwise.
		// The other stays null.
		case R.id.menu_announcement_item: {
			if (item instanceof Group) {
				groupId = m_SelectedGroup.getId();
			} else {
				personId = m_SelectedPerson.getId();
			}
			AnnouncementView.start(getActivity(), personId, groupId);
			return true;
		}
		case R.id.menu_call_item:
			CallUtils.startCallTo(m_SelectedPerson, this);
			return true;
		case R.id.menu_contact_options_contact_remove:
			// This first dialog only asks whether to remove the contact from this group or from
			// all groups. The choice then opens a second dialog.
			showContactDialog(DIALOG_REMOVE_CONTACT);
			return true;

		case R.id.menu_contact_options_group_remove:
			showContactDialog(DIALOG_REMOVE_GROUP);
			return true;
		case R.id.menu_contact_options_contact_rename:
			// The rename what-code is handed to the person dialog, so its outcome comes back as
			// M_HANDLE_PERSON_RENAMED, which redraws the list.
			PersonDialogFragment.showForPerson(
				    M_HANDLE_PERSON_RENAMED,
				    this,
				    m_SelectedPerson);
			return true;
		case R.id.menu_contact_options_group_rename:
			showContactDialog(DIALOG_RENAME_GROUP);
			return true;
		case R.id.menu_contact_options_add_favorite:
			addToFavorites(m_SelectedPerson);
			return true;
		case R.id.menu_contact_options_remove_favorite:
			removeFromFavorites(m_SelectedPerson);
			return true;
		// If a prompt is needed, the permission screen opens with request code 16385 and the
		// export finishes in onActivityResult. Otherwise the export runs at once.
		case R.id.menu_contact_options_contact_export:
		    // Check for contact write permission before proceeding
            if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.WRITE_CONTACTS")) {
                Intent permissionManagement = new Intent(getActivity(), SametimePermissionManagementActivity.class);
                permissionManagement.putExtra(PermissionPrompts.permissionExtra, "android.permission.WRITE_CONTACTS");
                startActivityForResult(permissionManagement, 16385);
            } else {
                ContactManager.exportContact(getActivity(), m_SelectedPerson);
            }
			
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only when the add item is missing and the fragment is visible. This stops
        // several fragments from adding the same items twice.
        if (menu.findItem(R.id.menu_add_item) == null && isVisible()) {
            inflater.inflate(R.menu.contacts_menu, menu);
        }
    }
    
    @Override
    public void onListItemClick(ListView listView,View view, int position, long id) {
        // Being disconnected blocks every click with a toast, before any selection is stored.
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null || !session.isConnected()) {
            showToast(R.string.MSG_APP_DISCONNECTED, Toast.LENGTH_SHORT);
            return;
        }
        
		if (m_CurrentGroup == null || m_Adapter == null) {
            AppLogger.d("exiting due to mCurrentGroup/mAdapter being null.");
			return;
		}
        
		Object item = m_Adapter.getItem(position);
        
		if (item instanceof Person) {
            AppLogger.d("person selected");
		    
			m_SelectedPerson = (Person) item;
			// Requests fresh data for the person, then hands the person to the main activity to
			// show. Other host activities do nothing with the click.
			m_SelectedPerson.requestUpdate();
			FragmentActivity owner = getActivity();
	        if (owner instanceof SametimeMain) {
	            ((SametimeMain)owner).showUserFragment(m_SelectedPerson, this);
	        }
		} else if (item instanceof Group) {
			Group group = (Group) item;
			if (group.isPublic()) {
				// A public group is expanded before it is opened
				group.requestImport();
			}
			
			AppLogger.d("invoke onGroupSelected: %s", group);
		    FragmentActivity owner = getActivity();
	        if (owner instanceof SametimeMain) {
	            ((SametimeMain)owner).showGroupFragment(group, this);
	        }
		}
	}
	
    @Override
    public void onGroupAdded(Group group) {
        // The group goes along as the message object; M_HANDLE_GROUP_ADDED uses it to set the
        // title.
        sendMessage(M_HANDLE_GROUP_ADDED, 0, 0, group);
    }
    
    @Override
    public void onGroupRemoved(Group group) {
        sendMessage(M_HANDLE_GROUP_REMOVED);
    }
    
    @Override
    public void onGroupReset(Group group) {
        // refresh if the reset group is part of the current group
        if (m_CurrentGroup != null && m_CurrentGroup.findGroup(group.getId()) != null) {
            sendMessage(REFRESH_LIST);
        }
    }
    
    @Override
    public void onGroupExpanded(Group group) {
        sendMessage(M_HANDLE_GROUP_EXPANDED);
    }
    
    @Override
    public void onGroupChanged(Group group) {
        // It will check if current group is changed
        if (m_CurrentGroup == group) {
            sendMessage(M_HANDLE_GROUP_CHANGED);
        }
    }
    /**
     * Dialogs for removing and renaming contacts and groups.
     */
    public static class ContactDialogFragment extends DialogFragment {
        /**
         * Set from the target fragment in onCreateDialog. The click listeners use it later to
         * reach the favorites helpers and sendMessage.
         */
        public ContactViewFragment parentFragment;

        
        /**
         * Fragments need a public no-argument constructor so the system can recreate them.
         */
        public ContactDialogFragment() {
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The selection is read from the parent when the dialog is built, and the dialog type
            // comes from the target request code. With no target or an unknown id, the fragment
            // stops acting as a dialog and returns null.
            parentFragment = (ContactViewFragment)getTargetFragment();
            if (parentFragment != null) {
                Person selectedPerson = parentFragment.m_SelectedPerson;
                Group selectedGroup = parentFragment.m_SelectedGroup;
                
                int dialogId = getTargetRequestCode();
                
                if (dialogId == DIALOG_RENAME_GROUP) {
                    return createRenameGroupDialog(selectedGroup);
                }
                if (dialogId == DIALOG_REMOVE_CONTACT) {
                    return createRemoveContactDialog(selectedPerson);
                }
                if (dialogId == DIALOG_REMOVE_GROUP) {
                    return createRemoveGroupDialog(selectedGroup);
                }
                if (dialogId == DIALOG_REMOVE_FROM_ALL_GROUPS) {
                    return createRemoveFromAllGroupsDialog(selectedPerson);
                }
                if (dialogId == DIALOG_REMOVE_FROM_SELECTED_GROUP) {
                    return createRemoveFromGroupDialog(selectedPerson, parentFragment.m_CurrentGroup);
                }
                AppLogger.d("Unknown dialog id: " + dialogId + "  Calling super.setShowsDialog(false)");
            }
            super.setShowsDialog(false);
            return null;
        }
    
        /**
         * Removes the given person from the specified group by showing
         * a Yes/No dialog.
         */
        public final Dialog createRemoveFromGroupDialog(final Person person, final Group group) {
            // Asks the chat service to remove the person from the group. Afterwards the favorites
            // entry is dropped if the person is watched and getGroups holds at most one group. Any
            // exception is logged and swallowed.
            DialogInterface.OnClickListener removeFromGroup = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SametimeSession session = getSession();
                    if (session != null) {
                        try {
                            session.getChatService().removeBuddyFromGroup(person.getId(), 
                                    group.getId());
                            
                            List<Group> grouplistByPerson = person.getGroups();
                            AppLogger.d("ContactViewFragment grouplistByPerson.size() = %d", grouplistByPerson.size());
                            
                            // check if we need to remove the person from the "Favorites" list
                            if (person.isWatched() && grouplistByPerson.size() <= 1) {
                                // Remove the person from the Favorites list
                                parentFragment.removeFromFavorites(person);
                                // User entry is removed, update UI also.
                                parentFragment.sendMessage(M_HANDLE_PERSON_REMOVED);
                            }
                        } catch (Exception e) {
                            AppLogger.fine(e, "unhandled exception during removeContact()");
                        }
                    }
                }
            };
        
            return new AlertDialog.Builder(getActivity())
                .setTitle(person.getName())
                .setMessage(R.string.MSG_CONTACT_OPTIONS_REMOVE_FROM_SELECTED_GROUP_PROMPT)
                .setPositiveButton(com.pelrara.android.R.string.yes, removeFromGroup)
                .setNegativeButton(com.pelrara.android.R.string.no, null)
                .create();
        }
        /**
         * Presents the user with a choice to remove the contact from the current
         * group or from all groups.  This method is invoked if the
         * "Remove Contact" item in the contact list context menu is selected.
         *
         */
        public final Dialog createRemoveContactDialog(Person person) {
            // The item index follows the order of the LABEL_REMOVE_CONTACT_TYPE array: 0 means the
            // current group, 1 means all groups. Any other index closes the dialog.
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        
            // this dialog allows the user to select to either remove the contact from
            // the selected group or to remove from all groups ("delete contact")
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int dialogId = 0;
                    switch (which) {
                    case 0:
                        dialogId = DIALOG_REMOVE_FROM_SELECTED_GROUP;
                        break;
                    case 1:
                        dialogId = DIALOG_REMOVE_FROM_ALL_GROUPS;
                        break;
                    default:
                        dialog.dismiss();
                        return;
                    }
        
                    // Close the first options dialog
                    dismiss();
        
                    // Closes this dialog and opens a new ContactDialogFragment aimed at the same
                    // parent with the chosen id. That fragment reads the parent's selection again.
                    FragmentManager fragmentManager = ContactDialogFragment.this.getFragmentManager();
                    if (fragmentManager != null) {
                        DialogFragment newFragment = new ContactDialogFragment();
                        ((ContactDialogFragment)newFragment).setTargetFragment(parentFragment, dialogId);
                        newFragment.show(fragmentManager, "dialog");
                    }
                }
            };
        
            // The title is built from the person's id, not the display name.
            return b.setTitle(getString(R.string.LABEL_REMOVE_CONTACT, person.getId()))
                    .setItems(R.array.LABEL_REMOVE_CONTACT_TYPE, dialogClickListener)
                    .setNegativeButton(com.pelrara.android.R.string.cancel_button, null)
                    .create();
        }
        
        /**
         * Presents a dialog with the list of groups that the selected person
         * is a member of and if the user clicks "yes" then we will remove
         * the person from all the listed groups.  This method is invoked if the
         * "Remove From All Groups" item in the "Remove Contact" major menu item
         * of the context menu is selected.
         *
         */
        public final Dialog createRemoveFromAllGroupsDialog(final Person person) {
        
            // Dialog which gets all the groups the contact is a member of and builds and
            // displays a list and asks the user if it is ok to remove the contact from
            // all the listed groups
        
            // Get all the groups the person is a member of
            final List<Group> groups = person.getGroups();
        
            // Build a string with all the group names to show to the user
            StringBuilder string  = new StringBuilder(200);
            // The message is the prompt followed by one group name per line. For groups A and B it
            // reads prompt, newline, A, newline, B. The builder starts with room for 200
            // characters and grows as needed.
            string.append(getString(R.string.MSG_CONTACT_OPTIONS_REMOVE_FROM_GROUPS_PROMPT));
            for (Group group : groups) {
                String name = group.getName();
                AppLogger.d("%s, name: %s", group.getId(), name);
                string.append('\n').append(name);
            }
        
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    // remove contact from all the groups on the UI thread
                    AppLogger.d("remove contact from all groups in separate thread");
                    final SametimeSession session = getSession();
                    if (session != null) {
                        try {
                            Activity activity = getActivity();
                            if (null != activity) {
                                // runOnUiThread runs the action at once when called on the UI
                                // thread, where dialog clicks are delivered. The removals are
                                // therefore requested before the favorites check. They use the
                                // group list captured when the dialog was built.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String personId = person.getId();
                                        ChatService chatService = session.getChatService();
                                        for (Group group : groups) {
                                            chatService.removeBuddy(personId, group.getId());
                                        }
                                    }
                                });
                                
                                // check if we need to remove the person from the "Favorites" list
                                if (person.isWatched() && !person.hasGroups()) {
                                    // Remove the person from the Favorites list
                                    parentFragment.removeFromFavorites(person);
                                    // User entry is removed, update UI also.
                                    parentFragment.sendMessage(M_HANDLE_PERSON_REMOVED);
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.fine(e, "removeContact()");
                        }
                    }
                }
            };
        
            return new AlertDialog.Builder(getActivity())
                .setTitle(person.getName())
                .setMessage(string)
                .setPositiveButton(com.pelrara.android.R.string.yes, dialogClickListener)
                .setNegativeButton(com.pelrara.android.R.string.no, null)
                .create();
        }

        
        /**
         * Removes the group from the group list when the user confirms the dialog.
         */
        public final Dialog createRemoveGroupDialog(final Group group) {
            // Deletes the group by its id and passes whether the group is private as the second
            // argument. Errors, and a missing chat service, are only logged or ignored.
            DialogInterface.OnClickListener removeGroupHandler = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ChatService chatService = getChatService();
                        if (chatService != null) {
                            chatService.deleteBuddyGroup(group.getId(), !group.isPublic());
                        }
                    } catch (Exception e) {
                        AppLogger.fine(e, "removePrivateGroup()");
                    }
                }
            };
        
            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.MENU_GROUP_REMOVE)
                .setMessage(SametimeApplication.getBidiTextHelper().formatCurrent(group.getName()))
                .setPositiveButton(com.pelrara.android.R.string.yes, removeGroupHandler)
                .setNegativeButton(com.pelrara.android.R.string.no, null)
                .create();
        }
        
        /**
         * Displays the rename group dialog and calls the protocol layer method if the user clicks "yes".
         */
        public final Dialog createRenameGroupDialog(final Group group) {
            // The editor starts with the current name on a single line. It uses
            // ColonLengthFilter's input filters and the current text direction.
            final EditText groupNameTextView = new EditText(getActivity());
            groupNameTextView.setText(group.getName());
            groupNameTextView.setSingleLine(true);
            groupNameTextView.setFilters(ColonLengthFilter.createInputFilters());
            SametimeApplication.getBidiTextHelper().applyCurrentDirection(groupNameTextView, true);
            DialogInterface.OnClickListener doRenamePrivateGroup =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SametimeSession session = getSession();
                        if (session != null) {
                            try {
                                String newGroupName =  groupNameTextView.getText().toString();
                                AppLogger.d("selectedGroup = %s, new name = %s", group, newGroupName);
                                // An empty name shows a toast and renames nothing. Toasts use the
                                // application context, so they can be shown after the dialog has
                                // closed.
                                if (newGroupName.length() > 0) {
                                    String newGroupId;
                                    
                                    Group parent = group.getParent();
                                    if (parent != null) {
                                        // The duplicate check uses the full id. For a parent whose
                                        // getPathPrefix returns P, renaming to N checks P+N; a
                                        // group with no parent checks N alone.
                                        newGroupId = parent.getPathPrefix() + newGroupName;
                                        AppLogger.d("newGroupId with path = %s", newGroupId);
                                    } else {
                                        newGroupId = newGroupName;
                                    }
                                    
                                    if (session.getConversations().hasGroup(newGroupId)) {
                                        // Notify user that the group name is already used
                                        Activity activity = getActivity();
                                        if (null != activity) {
                                            Toast.makeText(activity.getApplicationContext(),
                                                    R.string.MSG_GROUP_ALREADY_EXIST,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                    	// The service gets the old id and the bare new name, not
                                    	// the prefixed id built for the duplicate check.
                                    	session.getChatService().renameBuddyGroup(group.getId(),
														newGroupName);
                                    }
                                } else {
                                    Activity activity = getActivity();
                                    if (null != activity) {
                                        Toast.makeText(activity.getApplicationContext(),
                                                R.string.MSG_CONTACT_OPTIONS_GROUP_NAME_EMPTY,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.fine(e, "doRenamePrivateGroup()");
                            }
                        }
                    }
                };
            return new AlertDialog.Builder(getActivity())
                .setTitle(SametimeApplication.getBidiTextHelper().formatCurrent(group.getName()))
                .setView(groupNameTextView)
                .setPositiveButton(com.pelrara.android.R.string.yes, doRenamePrivateGroup)
                .setNegativeButton(com.pelrara.android.R.string.no, null)
                .create();
        }
        
    }

    @Override
    public void onPersonsAdded(Set persons) {
        if (m_CurrentGroup != null) {
            ChatService cs = getChatService();
            boolean isProtocolV5 = cs != null && cs.supportsProtocolV5();

            // Each person is tested the same way as in onPersonChanged. The first match sends one
            // REFRESH_LIST and returns, so a batch causes at most one refresh. An empty set sends
            // nothing.
            for (Person p : (Set<Person>) persons) {
                int depth = m_CurrentGroup.findPersonDepth(p);
                if ((0 == depth) || (depth > 0 && !isProtocolV5) || !p.hasGroups()) {
                    sendMessage(REFRESH_LIST);
                    return;
                }
            }
        }
    }

    @Override
    public void onPersonRemoved(Group group, Person person) {
        if (m_CurrentGroup != null) {
            // Any removal triggers a redraw while a group is shown, whichever group the person
            // left.
            sendMessage(M_HANDLE_PERSON_REMOVED);
        }
    }

    @Override
    public void onPersonAdded(Group group, Person person) {
        // A depth of zero or more counts as the person being somewhere under the current group.
        if (m_CurrentGroup != null && m_CurrentGroup.findPersonDepth(person) >= 0) {
            sendMessage(M_HANDLE_PERSON_ADDED);
        }
    }

    @Override
    public void onPersonAdded(Person person) {
        // This callback reports a rename result. Null gives M_HANDLE_PERSON_NOT_AVAIL, which
        // handleMessage has no case for. Anyone else gives M_HANDLE_PERSON_RENAMED, which redraws
        // the rows.
        int messageID;
        if (person == null) {
            AppLogger.d("contact rename failed");
            messageID = M_HANDLE_PERSON_NOT_AVAIL;
        } else {
            AppLogger.d("contact renamed!");
            messageID = M_HANDLE_PERSON_RENAMED;
        }
        sendMessage(messageID);
    }

    @Override
    public void onPersonRemoved(Person person) {
        if (m_CurrentGroup != null && person != null) {
            // Check group level
            if (m_CurrentGroup.containsPerson(person)) {
                sendMessage(REFRESH_LIST);
            }
        }
    }

    @Override
    public void onCountChanged(int groupIdx) {
        // Only index 0 hides the breadcrumb, through M_HANDLE_UPDATEUI. Other indexes are ignored.
        if (groupIdx == 0) {
            sendMessage(M_HANDLE_UPDATEUI);
        }
    }
    
}
