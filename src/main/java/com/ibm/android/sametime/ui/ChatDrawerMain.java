/*
 * Main activity that shows a navigation drawer of tabs and loads one fragment at a time into a
 * single content frame. The tab list is built once, from session state, when the activity is
 * constructed. TabAdapter draws each entry and fills in the live presence and unread count.
 * Choosing a tab runs onItemClick, then a delayed selectTab, then showTab and createTabFragment,
 * and finally showFragment, which calls addFragmentToContainer to replace the frame and push a
 * back-stack entry. showFragment and onBackPressed keep currentFragment, currentTabIndex and the
 * title in step, and audioArgs ties together resume, save/restore, the dial pad and the audio tab.
 */
package com.ibm.android.sametime.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.audiochat.ui.AboutSametimeFragment;
import app.audiochat.ui.AudioChatDialPadFragment;
import app.audiochat.ui.AudioChatListFragment;
import app.audiochat.ui.AudioChatPagerFragment;
import app.audiochat.ui.BaseFragment;
import app.audiochat.ui.BizCardFragment;
import app.audiochat.ui.ChatListCallbacks;
import app.audiochat.ui.ChatListFragment;
import app.audiochat.ui.ChatListFragment2;
import app.audiochat.ui.ChatViewFragment;
import app.audiochat.ui.ContactPagerFragment;
import app.audiochat.ui.ContactSearchFragment;
import app.audiochat.ui.ContactViewFragment;
import app.audiochat.ui.FavoriteViewFragment;
import app.audiochat.ui.PagerFragment;
import app.audiochat.ui.StatusViewFragment;
import app.audiochat.ui.VideoChatFragment;
import app.audiochat.ui.VideoChatListFragment;
import app.chat.ChatListManager;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * If there is no current session, onCreate returns before setting any view field, so drawerLayout,
 * drawerContainer, drawerToggle and tabAdapter stay null.
 */
public class ChatDrawerMain extends SametimeMain implements AdapterView.OnItemClickListener {
	
	/**
	 * One drawer entry: tabId is one of the TAB_* ids, and titleRes and iconRes are resource ids
	 * that TabAdapter binds. The constructor takes (id, title, icon), which is not the order the
	 * fields are declared in.
	 */
	public static class TabItem {
		public TabItem(int id, int title, int icon) {
			this.tabId = id;
			this.titleRes = title;
			this.iconRes = icon;
		}
		public int	tabId;
		public int	iconRes;
		public int	titleRes;
	}
	
	/**
	 * Stored in a row view's tag, so a recycled row reuses its looked-up children instead of
	 * calling findViewById again.
	 */
	public static class TabViewHolder {
		public ImageView	iconView;
		public TextView		titleView;
		public TextView		chatCountView;
	}
	
	/**
	 * The list is kept by reference, so ChatDrawerMain's tabItems and this adapter share one list.
	 */
	public static class TabAdapter extends BaseAdapter {
		public final LayoutInflater	inflater;
		public final List items;
		
		public TabAdapter(final Context context, final List items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}
		
		@Override
		public Object getItem(final int index) {
			// An index out of range returns null instead of throwing. getView and onItemClick both
			// check instanceof TabItem, so a null just leaves the row unfilled or the click
			// ignored; for example, with 7 items, index 7 gives null.
			return (index >= 0 && index < this.items.size()) ? (TabItem)this.items.get(index) : null;
		}
		
		@Override
		public long getItemId(final int index) {
			// Every row reports id 0, so callers identify rows by position only, as onItemClick
			// does.
			return 0;
		}
		
		@Override
		public View getView(final int index, View view, final ViewGroup parent) {
			TabViewHolder holder;
			if (view == null) {
				// attachToRoot is false because the ListView adds the row itself; parent is passed
				// only so the layout params resolve.
				view = this.inflater.inflate(R.layout.chat_drawer_list_item, parent, false);
				holder = new TabViewHolder();
				holder.titleView = (TextView)view.findViewById(R.id.drawerText);
				holder.iconView = (ImageView)view.findViewById(R.id.drawerIcon);
				holder.chatCountView = (TextView)view.findViewById(R.id.drawerChatCount);
				view.setTag(holder);
			}
			else {
				holder = (TabViewHolder)view.getTag();
			}
			
			Object item = getItem(index);
			if (item instanceof TabItem) {
				TabItem tabItem = (TabItem)item;
				holder.titleView.setText(tabItem.titleRes);
				holder.iconView.setImageResource(tabItem.iconRes);
				// The badge is hidden on every bind because a recycled row may still show the
				// count from the conversations row.
				holder.chatCountView.setVisibility(View.GONE);
				SametimeSession session = SametimeSession.getCurrent();
				if (session != null) {
					// The status row swaps its static title and placeholder icon for the session's
					// current presence. A presence of 0 shows the connectivity error string, and
					// any other value goes through buildStatusText.
					if (tabItem.tabId == TAB_STATUS) {
						int status = session.getState().getPresence();
						holder.iconView.setImageResource(AppUtils.getDrawerStatusIcon(status));
						String statusText;
						if (status == 0) {
							statusText = session.getContext().getString(R.string.CONNECTIVITY_ERROR_STATUS_MSG);
						}
						else {
							statusText = session.getSettings().buildStatusText(status, session.getContext(), false);
						}
						holder.titleView.setText(statusText);
					}
					// Show the unread count on the conversations tab
					else if (tabItem.tabId == TAB_CONVERSATIONS) {
						ChatListManager clm = session.getChatListManager();
						// A missing chat list manager counts as 0 unread, so the badge stays
						// hidden; with 3 unread the badge reads "3".
						int unreadCount = clm != null ? clm.getUnreadCount() : 0;
						if (unreadCount > 0) {
							holder.chatCountView.setVisibility(View.VISIBLE);
							holder.chatCountView.setText(String.format("%d", unreadCount));
						}
					}
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Tab ids shared by TabItem, selectTab, createTabFragment and getTabIndex; getTabIndex returns
	 * -1 when a fragment matches none of them.
	 */
	protected static final int	TAB_CONVERSATIONS	= 1;
	protected static final int	TAB_CONTACTS		= 2;
	protected static final int	TAB_FAVORITE		= 3;
	protected static final int	TAB_AUDIO			= 4;
	protected static final int	TAB_VIDEO			= 5;
	protected static final int	TAB_STATUS			= 6;
	protected static final int	TAB_SETTINGS		= 7;
	protected static final int	TAB_LOGOFF			= 8;
	protected static final int	TAB_ABOUT			= 9;

	public DrawerLayout			drawerLayout;
	public LinearLayout			drawerContainer;
	public ActionBarDrawerToggle			drawerToggle;
	public TabAdapter			tabAdapter;
	public ListView				drawerTabList;
	public CharSequence			currentTitle;
	public CharSequence			appTitle;
	public Drawable				appIcon;
	public ColorDrawable		transparentIcon;
	/**
	 * The fragment last passed to showFragment or picked by back navigation; currentTabIndex holds
	 * its tab id, or -1.
	 */
	public Fragment currentFragment;
	public int currentTabIndex;
	public final List tabItems;

	
	public ChatDrawerMain() {
		super();
		// Built once here, before onCreate, so the tabs reflect messaging and call availability as
		// they were at construction, and nothing in this class rebuilds the list.
		tabItems = buildTabItems();
	}
	
	@Override
	public Fragment getCurrentFragment() {
		return currentFragment;
	}
	
	@Override
	public ViewGroup getMainLayout() {
		return drawerLayout;
	}
	
	@Override
	public void onResumeHook() {
		super.onResumeHook();
		// Cleared before the check below, so any audio tab created here gets null arguments.
		audioArgs = null;
		Fragment fragment = getCurrentFragment();
		// Shows a fresh audio tab on every resume unless the current fragment is an
		// AudioChatPagerFragment whose getArguments() is null. audioArgs is cleared first, so that tab is
		// built with null arguments.
		if (!(fragment instanceof AudioChatPagerFragment) || fragment.getArguments() != null) {
			// popBackStack is queued ahead of the replace that showFragment commits, so the new
			// audio tab takes the place of the top back-stack entry instead of adding another one.
			getSupportFragmentManager().popBackStack();
			Fragment audioFragment = createTabFragment(TAB_AUDIO);
			showFragment(audioFragment);
		}
	}
	
	public final Fragment getPreviousFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment found = null;
		if (!isFinishing()) {
			try {
				// Walks back while fm.getBackStackEntryCount() is above 1 and fm.popBackStackImmediate() returns true. A chat list that is
				// not connected is passed over. The result is null when the activity is finishing,
				// when the loop ends, or on IllegalStateException, and onBackPressed then goes to
				// the home screen.
				while (fm.getBackStackEntryCount() > 1 && fm.popBackStackImmediate()) {
					// popBackStackImmediate has already run, so the tag lookup sees the fragment
					// restored from the new top entry. Example: with entries [contacts,
					// disconnected chat list, chat view], the first pop shows the chat list, which
					// is skipped; the count is 2, so a second pop returns the contacts fragment.
					Fragment f = fm.findFragmentByTag("DRAWER_FRAGMENT_TAG");
					if (f instanceof ChatListCallbacks) {
						if (((ChatListCallbacks)f).isConnected()) {
							// represents the closest previous chat list wrapper
							found = f;
							break;
						}
					}
					else {
						// always returns the found replacement fragment
						found = f;
						break;
					}
				}
			}
			catch (IllegalStateException exception) {
				// popBackStackImmediate throws IllegalStateException if it is called after the
				// state has been saved; that case is logged and treated as having no previous
				// fragment.
				AppLogger.fine(exception, "getPreviousFragment", new Object[] {});
				if (currentFragment != null) {
					AppLogger.fine("mCurrentFragment is " + currentFragment, new Object[] {});
				}
				else {
					AppLogger.fine("mCurrentFragment is null", new Object[] {});
				}
				found = null;
			}
		}
		
		return found;
	}
	
	/**
	 * With messaging enabled, conversations comes first under TAB_CONVERSATIONS. Otherwise
	 * contacts comes first and the same tab id is titled TAB_CHATS. The audio and video tabs
	 * depend on AvCallUtils, so the list has 7 entries without calls and 9 with both.
	 */
	public final List buildTabItems() {
		List items = new ArrayList();
		SametimeSession session = SametimeSession.getCurrent();
		ChatService service = null;
		if (session != null) {
			service = session.getChatService();
		}
		if (service != null && service.isMessagingEnabled()) {
			TabItem item = new TabItem(TAB_CONVERSATIONS, R.string.TAB_CONVERSATIONS, R.drawable.ic_drawer_chats);
			items.add(item);
			item = new TabItem(TAB_CONTACTS, R.string.TAB_CONTACTS, R.drawable.ic_drawer_contacts);
			items.add(item);		
		} else {
			TabItem item = new TabItem(TAB_CONTACTS, R.string.TAB_CONTACTS, R.drawable.ic_drawer_contacts);
			items.add(item);
			item = new TabItem(TAB_CONVERSATIONS, R.string.TAB_CHATS, R.drawable.ic_drawer_chats);
			items.add(item);
		}
		TabItem item = new TabItem(TAB_FAVORITE, R.string.TAB_FAVORITE, R.drawable.ic_drawer_favorites);
		items.add(item);
		if (AvCallUtils.canPlaceAvCall()) {
			item = new TabItem(TAB_AUDIO, R.string.VOICE_CHAT, R.drawable.ic_drawer_audio);
			items.add(item);
		}
        if(AvCallUtils.canPlaceVideoCall()) {
            item = new TabItem(TAB_VIDEO, R.string.VIDEO_CHAT, R.drawable.ic_drawer_video);
            items.add(item);
        }
		// The icon uses presence 0 only as a placeholder; TabAdapter.getView replaces it with the
		// live presence while a session exists.
		item = new TabItem(TAB_STATUS, R.string.TAB_STATUS, AppUtils.getDrawerStatusIcon(0));
		items.add(item);
		item = new TabItem(TAB_SETTINGS, R.string.MENU_SETTINGS, R.drawable.ic_drawer_settings);
		items.add(item);
		item = new TabItem(TAB_LOGOFF, R.string.MENU_LOGOUT, R.drawable.ic_drawer_logout);
		items.add(item);
		item = new TabItem(TAB_ABOUT, R.string.LABEL_ABOUT, R.drawable.ic_drawer_about);
		items.add(item);

		return items;
	}

	public boolean isDrawerOpen() {
		boolean open = false;
		// Returns false while either view is unset, for example after onCreate returned early
		// without a session.
		if (drawerLayout != null && drawerContainer != null) {
			open = drawerLayout.isDrawerOpen(drawerContainer);
		}
		
		return open;
	}

	public void selectDefaultTab() {
		SametimeSession session = SametimeSession.getCurrent();
		ChatService service = null;
		if (session != null) {
			service = session.getChatService();
		}
		// Uses the same messaging test as buildTabItems, so the default tab is always the first
		// entry of the drawer.
		if (service != null && service.isMessagingEnabled()) {
			selectTab(TAB_CONVERSATIONS);
		} else {
			selectTab(TAB_CONTACTS);
		}
	}

	@Override
	public void swapFragments(Fragment detail, Fragment master) {
		// The layout has only one content frame, so only the detail fragment is shown and master
		// is ignored.
		showFragment(detail);
	}

	public final int getTabIndex(Fragment fragment) {
		if (fragment != null) {
			// Classes are compared exactly, so a subclass or an unlisted fragment such as
			// ContactSearchFragment maps to -1. Note that ContactPagerFragment and BizCardFragment
			// map to the conversations tab, not contacts.
			final Class clazz = fragment.getClass();
			if (clazz == ContactViewFragment.class) {
				return TAB_CONTACTS;
			}
			else if (clazz == ContactPagerFragment.class
					|| clazz == BizCardFragment.class
					|| clazz == ChatViewFragment.class
					|| clazz == ChatListFragment.class
					|| clazz == ChatListFragment2.class) {
				return TAB_CONVERSATIONS;
			}
			else if (clazz == FavoriteViewFragment.class) {
				return TAB_FAVORITE;
			}
			else if (clazz == AudioChatPagerFragment.class
					|| clazz == AudioChatListFragment.class
					|| clazz == AudioChatDialPadFragment.class) {
				return TAB_AUDIO;
			}
			else if (clazz == VideoChatListFragment.class
					|| clazz == VideoChatFragment.class) {
				return TAB_VIDEO;
			}
			else if (clazz == StatusViewFragment.class) {
				return TAB_STATUS;
			}
			else if (clazz == AboutSametimeFragment.class) {
				return TAB_ABOUT;
			}
			else if (clazz == STPreferences.SettingsFragment.class) {
				return TAB_SETTINGS;
			}
		}

		return -1;
	}

	@Override
	public void showDialPad(String phoneNumber) {
		// When audioArgs is set, the dial pad is built from it and phoneNumber is ignored.
		// Otherwise the dial pad opens only if a call option is available, with the keypad flag
		// set and the number filled in; if neither holds, nothing happens.
		if (audioArgs != null) {
			Fragment fragment = AudioChatDialPadFragment.newInstance(audioArgs);
			showFragment(fragment);
		}
        else if(AvCallUtils.isCallOptionAvailable()) {
			Bundle args = new Bundle();
			args.putBoolean("keypad", true);
			Fragment fragment = AudioChatDialPadFragment.newInstance(args);
			((AudioChatDialPadFragment)fragment).setPhoneNumber(phoneNumber);
			showFragment(fragment);
		}
	}

	public final void addFragmentToContainer(Fragment fragment) {
        // A fragment that is already added is skipped, so showing the same instance twice adds no
        // transaction.
        boolean isAttached = fragment.isAdded();
        AppLogger.fine("fragment = %s, isAdded = %b", fragment, isAttached);
        if(!isAttached) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The tag must match the lookup in getPreviousFragment. Each replace adds a back-stack
            // entry, and those entries are what back navigation pops.
            transaction.replace(R.id.content_frame, fragment, "DRAWER_FRAGMENT_TAG");
            transaction.addToBackStack((String)null);
            // Allowing state loss lets this commit run from onRestoreInstanceState and message
            // handlers without throwing after the state has been saved.
            transaction.commitAllowingStateLoss();
        }
	}
	
	@Override
	public void handleCallPush(Bundle pushData) {
		AppLogger.fine("Bundle = %s", pushData);
		ChatViewFragment current = getCurrentDetailFragment();
		AppLogger.fine("current ChatViewFragment is %s", current);
		// If the visible chat already matches the push, the push's arguments go to it in place and
		// its pager parent gets event 29. Otherwise a new ContactPagerFragment wrapped around the
		// push is shown.
		if (current != null && current.isCurrentWrapper(pushData)) {
			current.onNewArguments(pushData);
			Fragment fragment = current.getParentFragment();
			if (fragment instanceof PagerFragment) {
				((PagerFragment)fragment).onEvent(29);
			}
		}
		else {
			showFragment(createDetailFragment(pushData));
		}
	}
	
	@Override
	public void selectTab(int tabId) {
		// Logoff, settings and about act at once and leave the fragment and currentTabIndex
		// unchanged.
		switch (tabId) {
			case TAB_LOGOFF:
				logoff();
				return;
				
			case TAB_SETTINGS:
				AppUtils.openPreferences(this);
				return;

			case TAB_VIDEO:
			    // re-launch the video fullscreen
			    Bundle vArgs = AvCallUtils.getAvVideoArgs();
			    if(vArgs != null) {
			        AvCallUtils.startFullScreenVideo(this, vArgs);
                    // Only the index changes; currentFragment and the title stay on the previous
                    // fragment while video runs fullscreen.
                    currentTabIndex = tabId;
			        return;
			    }
            // When there are no video args, TAB_VIDEO falls through to here and, like TAB_AUDIO,
            // continues to the fragment path below.
            case TAB_AUDIO:
            	break;

			case TAB_ABOUT:
				AppUtils.showAbout(this);
				return;
		}
		ContactViewFragment cvf;
		boolean shouldSelectTab = true;
		String groupId = null;
		if (currentFragment instanceof ContactViewFragment) {
			cvf = (ContactViewFragment)currentFragment;
			groupId = cvf.getCurrentGroup().getId();
		}
		// Selecting the tab already shown does nothing, except that a ContactPagerFragment is
		// always replaced and a ContactViewFragment is replaced when it has a group id. Example:
		// showing ChatListFragment, selectTab(1) is skipped; showing ContactViewFragment in a
		// group, selectTab(2) opens a fresh contact view with null arguments.
		if (currentFragment != null && getTabIndex(currentFragment) == tabId
				&& !(currentFragment instanceof ContactPagerFragment)) {
			shouldSelectTab = currentFragment instanceof ContactViewFragment && groupId != null;
		}
		if (shouldSelectTab) {
			showTab(tabId);
		}
	}
	
	@Override
	public boolean isDestroyed() {
		return super.isDestroyed();
	}
	
	@Override
	public BaseFragment createDetailFragment(Bundle args) {
		// Every detail request, whether a call push or an invite, becomes a ContactPagerFragment
		// built from its bundle.
		return ContactPagerFragment.newInstance(args);
	}
	
	public final Fragment createTabFragment(int tabId) {
		// Returns null for settings, logoff, about and unknown ids; showTab falls back to
		// contacts, and onRestoreInstanceState checks for null. The audio tab reads audioArgs as
		// it stands at the moment of the call.
		Fragment fragment = null;
		switch (tabId) {
			case TAB_CONVERSATIONS:
				fragment = ChatListFragment.create();
				break;
				
			case TAB_CONTACTS:
				fragment = ContactViewFragment.newInstance(null);
				break;
				
			case TAB_FAVORITE:
				fragment = FavoriteViewFragment.newInstance();
				break;
				
			case TAB_AUDIO:
				fragment = AudioChatPagerFragment.newInstance(audioArgs);
				break;
				
			case TAB_VIDEO:
			    fragment = VideoChatListFragment.newInstance(null);
				break;
				
			case TAB_STATUS:
				fragment = StatusViewFragment.newInstance();
				break;
				
			default:
				AppLogger.fine("unknown tab item %d", tabId);
		}
		
		return fragment;
	}
	
	public void showTab(int tabItem) {
		Fragment fragment = createTabFragment(tabItem);
		if (fragment == null) {
			// A tab with no fragment still shows something: the contacts view.
			fragment = ContactViewFragment.newInstance(null);
		}
		
		showFragment(fragment);
	}
	
	public final void updateTitleForTab(int tabId) {
		int tabTitle = 0;
		// Invalidating the menu makes onPrepareOptionsMenu recheck the search item for the new
		// content.
		invalidateOptionsMenu();
		if (tabId != -1) {
			Iterator tabIterator = tabItems.iterator();
			while (tabIterator.hasNext()) {
				TabItem tab = (TabItem)tabIterator.next();
				// Tab ids are unique in tabItems, so at most one entry matches. A tab that is
				// absent, such as audio when calls are not allowed, or -1 leaves tabTitle at 0.
				if (tab.tabId == tabId) {
					tabTitle = tab.titleRes;
				}
			}
		}
		// The fallback is Activity.getTitle(), which the overridden setTitle never updates, so it
		// stays the activity's own title rather than currentTitle.
		setTitle(tabTitle != 0 ? getString(tabTitle) : getTitle());
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the activity is destroyed, while device input is locked, or when
		// consumeBackEvent() takes it.
		if (!isDestroyed() && !AppUtils.isDeviceInputLocked() && !consumeBackEvent()) {
			// With the drawer open, back only runs drawerLayout.closeDrawers() and restores the tab title.
			// The fragments stay as they are.
			if (isDrawerOpen()) {
				drawerLayout.closeDrawers();
				updateTitleForTab(currentTabIndex);
			}
			else {
                Fragment f = getPreviousFragment();
                if (f == null) {
                    goToHomeScreen();
                } else {
                    // Set directly rather than through showFragment, because the pop has already
                    // put this fragment in the frame and no new back-stack entry is wanted.
                    currentFragment = f;
                    currentTabIndex = getTabIndex(currentFragment);
                    updateTitleForTab(currentTabIndex);
                }
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle resize and resync its drawer indicator for the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing to set up without a current session.
		if (SametimeSession.getCurrent() == null) {
			return;
		}
		
		setContentView(R.layout.chat_drawer_main);
		this.tabAdapter = new TabAdapter(this, this.tabItems);
		// appTitle is shown while the drawer is open; currentTitle tracks the tab title that
		// onDrawerClosed restores.
		this.currentTitle = this.appTitle = getResources().getString(R.string.app_name);
		this.appIcon = getResources().getDrawable(R.drawable.launch_icon);
		this.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		this.drawerTabList = (ListView)findViewById(R.id.left_drawer_tabs);
		this.drawerContainer = (LinearLayout)findViewById(R.id.drawer);
		// These views belong to the superclass and are filled by refreshUserView and
		// refreshStatusIcon each time the drawer opens.
		this.avatarView = (ImageView)findViewById(R.id.my_photo);
		this.statusIconView = (ImageView)findViewById(R.id.my_status);
		this.nameView = (TextView)findViewById(R.id.my_name);
		this.subtitleView = (TextView)findViewById(R.id.my_community);
		SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.nameView, true);
		SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.subtitleView, true);
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		this.drawerTabList.setAdapter(this.tabAdapter);
		this.drawerTabList.setOnItemClickListener(this);
		this.actionBar = getActionBar();
		if (this.actionBar != null) {
			this.actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.cordoroy_tiled));
			// Show / enable home button and make it clickable.
			this.actionBar.setDisplayHomeAsUpEnabled(true);
			this.actionBar.setHomeButtonEnabled(true);
		}
		
		this.transparentIcon = new ColorDrawable(getResources().getColor(android.R.color.transparent));
		final ImageView homeIcon = (ImageView)findViewById(android.R.id.home);
		if (homeIcon != null) {
			// The padding is given in raw pixels, not density-scaled units.
			homeIcon.setPadding(16, 0, 0, 0);
		}
		// ActionBarDrawerToggle ties together the the proper
		// interactions between the sliding drawer and the action bar
		// app icon.
		this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.MENU_SETTINGS, R.string.MENU_CHAT_CLOSE) {
			@Override
			public void onDrawerOpened(View view) {
				AppUtils.hideKeyboard(ChatDrawerMain.this);
				// The action bar title is set directly so currentTitle keeps the tab title for onDrawerClosed()
				// to restore.
				ChatDrawerMain.this.actionBar.setTitle(ChatDrawerMain.this.appTitle);
				ChatDrawerMain.this.actionBar.setIcon(ChatDrawerMain.this.appIcon);
				ChatDrawerMain.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				ChatDrawerMain.this.refreshUserView();
				ChatDrawerMain.this.refreshStatusIcon();
				// Rebinding on every open keeps the status row and unread badge current even
				// though no message refreshed them while the drawer was closed.
				ChatDrawerMain.this.tabAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDrawerClosed(View view) {
				ChatDrawerMain.this.actionBar.setTitle(ChatDrawerMain.this.currentTitle);
				// The app icon shows only while the drawer is open; once closed it is replaced by
				// a transparent drawable.
				ChatDrawerMain.this.actionBar.setIcon(ChatDrawerMain.this.transparentIcon);
				ChatDrawerMain.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		// Set the drawer toggle as the DrawerListener
		this.drawerLayout.setDrawerListener(this.drawerToggle);
		// When we have no state, select the default tab.
		if (savedInstanceState == null) {
			selectDefaultTab();
		}
		else {
			// On recreation only the index and title are restored, from the key written in
			// onSaveInstanceState; this path does not set currentFragment.
			this.currentTabIndex = savedInstanceState.getInt("CURRENT_ITEM");
			updateTitleForTab(this.currentTabIndex);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_drawer_main_action, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, final int position, long id) {
		// The drawer starts closing at once, the checked row updates immediately, and the tab
		// switch runs 200 ms later on eventHandler.
		drawerLayout.closeDrawer(drawerContainer);
		eventHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The position is resolved when the runnable runs; a position with no TabItem is
				// ignored.
				Object item = ChatDrawerMain.this.tabAdapter.getItem(position);
				if (item instanceof TabItem) {
					ChatDrawerMain.this.selectTab(((TabItem)item).tabId);
				}
			}
		}, 200);
		this.drawerTabList.setItemChecked(position, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button first, so a tap there opens or closes the drawer and
		// ends here.
		if (this.drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.directory_search) {
			if (currentFragment instanceof ContactSearchFragment) {
				// isAdded() is the check addFragmentToContainer logs as isAdded. A search fragment that
				// is not added ignores the request.
				if (currentFragment.isAdded()) {
					ContactSearchFragment searcher = (ContactSearchFragment)currentFragment;
					searcher.startSearch();
				}
			}
			else {
				// Any other content is replaced by a new search fragment; both branches report the
				// item as handled.
				Fragment searchFragment = ContactSearchFragment.newInstance(null, true);
				showFragment(searchFragment);
			}
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		this.drawerToggle.syncState();
		// A drawer found open after recreation is closed, and the tab title is put back as on a
		// back press.
		if (isDrawerOpen()) {
			this.drawerLayout.closeDrawers();
			updateTitleForTab(this.currentTabIndex);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If the drawer is open, hide action items related to the content view
		MenuItem item = menu.findItem(R.id.directory_search);
		if (item != null) {
			// The search item stays hidden for as long as the drawer is open; every open and close
			// invalidates the menu and reruns this.
			item.setVisible(!isDrawerOpen());
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// getBundle returns null when the key is missing, leaving audioArgs null.
			audioArgs = savedInstanceState.getBundle("audioFragment");
			if (!AvCallUtils.isInCall()) {
				// Outside a call, saved audio arguments are dropped and a fresh audio tab is added
				// through addFragmentToContainer. That bypasses showFragment, so currentFragment
				// and the title stay as they were. During a call the arguments are kept for
				// showDialPad and createTabFragment.
				if (audioArgs != null) {
					audioArgs = null;
					Fragment audioFragment = createTabFragment(TAB_AUDIO);
					if (audioFragment != null) {
						addFragmentToContainer(audioFragment);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate ("CURRENT_ITEM") and onRestoreInstanceState
		// ("audioFragment"); a null audioArgs is stored as null.
		outState.putBoolean("DRAWER_OPEN", isDrawerOpen());
		outState.putInt("CURRENT_ITEM", currentTabIndex);
		outState.putBundle("audioFragment", audioArgs);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void setTitle(CharSequence title) {
		// super.setTitle is not called; currentTitle is the value onDrawerClosed puts back. While
		// the drawer is open this replaces appTitle in the bar at once.
		this.currentTitle = title;
		if (this.actionBar != null) {
			this.actionBar.setTitle(title);
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		boolean retVal = true;
		// Only codes 51, 52, 54 and 58 are handled here and return true; every other code returns
		// whatever the superclass does.
		switch (message.what) {
			case 51:
				// When the drawer is closed the refresh is skipped, because onDrawerOpened rebinds
				// the rows anyway.
				if ((this.tabAdapter != null) && isDrawerOpen()) {
					this.tabAdapter.notifyDataSetChanged();
				}
				break;
				
			case 52:
				break;
				
			case 54:
				super.handleMessage(message);

				this.drawerLayout.closeDrawers();
				break;
				
			case 58:
				// A message whose obj is not a Bundle is dropped without opening search.
				Bundle args = (message.obj instanceof Bundle) ? (Bundle)message.obj : null;
				if (args != null) {
					Fragment fragment = ContactSearchFragment.newInstance(args, true);
					showFragment(fragment);
				}
				break;
				
			default:
				retVal = super.handleMessage(message);
				break;
		}
		
		return retVal;
	}
	
	@Override
	public void handleInvite(Bundle events) {
		AppLogger.fine("Bundle = %s", events);
		ChatViewFragment current = getCurrentDetailFragment();
		AppLogger.fine("current ChatViewFragment is %s", current);
		// If the visible chat already matches the invite, its pager parent switches to that chat's
		// page and no new arguments are delivered. Otherwise a new detail fragment is shown.
		if (current != null && current.isCurrentWrapper(events)) {
			Fragment fragment = current.getParentFragment();
			if (fragment instanceof PagerFragment) {
				((PagerFragment)fragment).selectPage((ChatListCallbacks)current);
			}
		}
		else {
			showFragment(createDetailFragment(events));
		}
	}
	
    @Override
	public void setAudioArgs(Bundle args) {
		// Each call builds a new audio tab instance from args, so showFragment always replaces the
		// content; the drawer is then closed.
		super.setAudioArgs(args);
		audioArgs = args;
		Fragment fragment = createTabFragment(TAB_AUDIO);
		showFragment(fragment);
		drawerLayout.closeDrawers();
	}


	@Override
	public boolean hasDetailFragment(final String cid) {
		// While the drawer is open this reports no detail fragment, whatever the superclass would
		// find.
		return !isDrawerOpen() && super.hasDetailFragment(cid);
	}

	public void showFragment(Fragment fragment) {
		// The same instance is ignored. Otherwise currentFragment is set before the transaction,
		// and the index and title after it. Example: a new FavoriteViewFragment gives tab 3 and
		// the TAB_FAVORITE title; an unmapped class gives -1 and the fallback title.
		if (fragment != currentFragment) {
			currentFragment = fragment;
			addFragmentToContainer(fragment);
			currentTabIndex = getTabIndex(currentFragment);
			updateTitleForTab(currentTabIndex);
		}
	}
	
	@Override
	public void onResult(int status, String note) { }

	/** The video call ended: its fragment leaves the content frame for the one before it. */
	@Override
	public void finishCall() {
		// This goes through onBackPressed, so with the drawer open only the drawer closes; for any
		// other current fragment nothing happens.
		if (currentFragment instanceof VideoChatFragment) {
			onBackPressed();
		}
	}
}
