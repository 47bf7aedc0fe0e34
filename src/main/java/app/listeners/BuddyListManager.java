/*
 * Keeps the client's model of the buddy list: a tree of groups under a root group, a favorites
 * group, a cache of contacts held by weak references and keyed by id, a cache of display names,
 * and sets that track the server watch list. Server commands enter through handleCommand, which
 * picks a handler by subcommand name; the handlers add, remove or rename users and groups, import
 * the whole list or one public group's contents, and tell registered listeners. Watch list
 * requests go through canAddWatch and canRemoveWatch while listLock is held, so an id is not sent
 * again while its request is still pending. Favorites are stored per user key through
 * ContactDbHelper and are restored each time a full buddy list has been imported.
 */
package app.listeners;

import android.content.ContentValues;
import android.content.Context;

import app.login.AccountHelper;
import app.chat.CallHistoryStore;
import app.chat.ChatListManager;
import e.d.a.a.http.ServiceConstants;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for incoming buddy list events (new, edit, remove groups & users).
 * Builds the buddy list and global contact tables.
 */
public class BuddyListManager implements SearchCache.SearchCallback, ServiceConstants {
	/**
	 * Guards contactRefs and edits of the group tree in several methods; listLock guards the four
	 * watch-id sets. The two locks are never nested here, and canAddWatch and canRemoveWatch rely
	 * on their callers already holding listLock.
	 */
	public final Object cacheLock = new Object();
	public final Object listLock = new Object();
	/**
	 * Entries whose contact has been collected stay in the map until it is cleared; readers skip
	 * them because get() returns null.
	 */
	public Map contactRefs = new HashMap();		// of WeakReference<Person>, contact objects are GC'd when not in use
	/**
	 * A null value marks an id whose name search has started but which has no name yet (see
	 * resolveDisplayName).
	 */
	public final Map displayNames = new HashMap();		// contactId = displayName
	/**
	 * Ids the server has confirmed as watched, recorded through markWatched.
	 */
	public Set watchedIds = new HashSet();
	/**
	 * Ids that updateWatchList marked; flushPendingWatches asks the server to remove those still
	 * here, and addToWatchList, stopWatching and watchGroup take ids out first.
	 */
	public Set pendingWatchIds = new HashSet();
	/**
	 * Add requests sent to the server but not yet confirmed; markWatched or
	 * resetOutstandingRequests clears them.
	 */
	public Set pendingAddWatchIds = new HashSet();
	/**
	 * Remove requests sent to the server; forgetContact or resetOutstandingRequests clears them.
	 */
	public Set pendingRemoveWatchIds = new HashSet();
	public Group rootGroup = new Group("\001root");
	public Group favoriteList = new Group("\001favoriteList");
	/**
	 * Ids added through sendAddBuddy with isSelfInitiated set; addUser adds these contacts to
	 * favorites once the server confirms them.
	 */
	public Set pendingAddIds = new HashSet();
	/**
	 * Group id to display name for public group adds requested locally; addGroup(JSONObject) takes
	 * the name out when the reply arrives.
	 */
	public Map pendingGroupNames = new HashMap();
	public ListenerRegistry listeners = new ListenerRegistry();
	public PhotoLoader syncThread;
	/**
	 * Getters copy this into a local first, so a shutdown that sets it to null between the check
	 * and the use cannot cause a NullPointerException.
	 */
	public volatile SametimeSession session;

	public String userKey;

	/**
	 * Starts the background sync thread.
	 */
	public BuddyListManager() {
		// The session constructor chains here, so every instance has a running PhotoLoader until
		// shutdown.
		startSyncThread();
	}

	public BuddyListManager(SametimeSession s) {
		this();
		this.session = s;
	}

	/**
	 * Detaches from the session and clears the local contact and group lists.
	 */
	public void shutdown() {
		// A cheap check without the lock, repeated inside cacheLock so that only one caller runs
		// the teardown.
		if (session == null) {
			return;
		}
		try {
			synchronized (cacheLock) {
				if (session == null) {
					return;
				}
				// Cleared first so the getters return null from here on.
				session = null;
				syncThread.shutdown();
				for (WeakReference ref : (Collection<WeakReference>) contactRefs.values()) {
					Person p = (Person) ref.get();
					if (p != null) {
						p.detach();
					}
				}
				contactRefs.clear();
				rootGroup.clear();
				favoriteList.clear();
				pendingAddIds.clear();
				displayNames.clear();
				pendingGroupNames.clear();
				listeners.clear();
			}
			// Taken only after cacheLock has been released, keeping the two locks un-nested.
			synchronized (listLock) {
				watchedIds.clear();
				pendingWatchIds.clear();
				pendingAddWatchIds.clear();
				pendingRemoveWatchIds.clear();
			}
		}
		catch (Exception ignore) {
			// Any failure is logged and the remaining clearing steps are skipped.
			AppLogger.fine(ignore, "in cleanup");
		}
	}

	public boolean isFavorite(Person p) {
		return favoriteList.containsPerson(p);
	}

	/**
	 * @return list of all cached contacts, may be empty but never null
	 */
	public List getContacts() {
		synchronized (cacheLock) {
			// Returns a snapshot of the live contacts; later changes to the cache don't affect the
			// returned list.
			List list = new ArrayList(contactRefs.size());
			for (Iterator iter = contactRefs.values().iterator(); iter.hasNext();) {
				WeakReference wR = (WeakReference) iter.next();
				Person p = (Person) wR.get();
				if (p != null) {
					list.add(p);
				}
			}
			return list;
		}
	}

	public CallHistoryStore getDataStore() {
		SametimeSession s = this.session;
		return s != null ? s.getStore() : null;
	}

	public Context getContext() {
		SametimeSession s = this.session;
		return s != null ? s.getContext(): null;
	}

	public ChatService getService() {
		SametimeSession s = this.session;
		return s != null ? s.getChatService(): null;
	}

	/**
	 * @return contact specified by id, or null if not found in cache
	 */
	public Person getContact(String id) {
		synchronized(cacheLock){
			// Null both for an unknown id and for a contact that has been garbage collected.
			final WeakReference<Person> wr = (WeakReference<Person>) contactRefs.get(id);
			return wr != null ? wr.get() : null;
		}
	}

	/**
	 * @return current favorites list, may be empty but never null
	 */
	public Group getFavoriteList() {
		return this.favoriteList;
	}

	/**
	 * @return the root group (containing groups and contacts)
	 */
	public Group getRootGroup() {
		return rootGroup;
	}

	/**
	 * Finds a group by id.
	 * @param groupId
	 * @return <code>true</code> if the group exists
	 */
	public boolean hasGroup(String groupId){
		return rootGroup.findGroup(groupId)!=null;
	}

	public boolean hasGroups() {
		return rootGroup.hasNonPublicGroup();
	}

	/**
	 * Clears contact list.
	 */
	public void clearContacts() {
		// After this, getContact no longer finds contacts that are still referenced elsewhere, and
		// getOrCreateContact builds a fresh instance for the same id.
		synchronized (cacheLock) {
			for(final Iterator iter = contactRefs.values().iterator(); iter.hasNext();) {
				WeakReference wR = (WeakReference) iter.next();
				Person p = (Person) wR.get();
				if(p != null) {
					p.clearPhoto();
				}
			}
			contactRefs.clear();
		}
	}

	/**
	 * Drops the loaded photos of the cached contacts (low memory); each loads again from its file when shown.
	 */
	public void releasePhotos() {
		synchronized (cacheLock) {
			for(final Iterator iter = contactRefs.values().iterator(); iter.hasNext();) {
				Person p = (Person) ((WeakReference) iter.next()).get();
				if(p != null) {
					p.clearPhoto();
				}
			}
		}
	}

	/**
     * Resets the pending add/remove watch list requests, the pending public group
     * imports and the contacts' pending updates.
     */
    public void resetOutstandingRequests() {
    	AppLogger.fine("resetting outstanding server requests");
        synchronized(listLock){
            // Clearing these sets lets canAddWatch and canRemoveWatch accept the same ids again,
            // so the requests can be sent once more.
            int count = pendingAddWatchIds.size();
            if(count > 0){
                AppLogger.fine("resetting %d outstanding add watchlist requests for\n\t%s", count,
                		pendingAddWatchIds);
                pendingAddWatchIds.clear();
            }
            count = pendingRemoveWatchIds.size();
            if(count > 0){
                AppLogger.fine("resetting %d outstanding remove watchlist requests for\n\t%s", count,
                		pendingRemoveWatchIds);
                pendingRemoveWatchIds.clear();
            }
        }
        // outstanding public group requests
        rootGroup.resetImportRequestedRecursive();
        synchronized(cacheLock){
        	for(final Iterator iter = contactRefs.values().iterator(); iter.hasNext();){
        		WeakReference wR = (WeakReference) iter.next();
        		Person p = (Person) wR.get();
        		if(p != null){
                    p.clearUpdateInProgress();
        		}
        	}
        }
    }

    /**
     * Removes the specified contact from the pending watch list and, if allowed,
     * asks the server to remove it from the watch list.
     * @param contactId
     */
    public void stopWatching(String contactId){
        ChatService s = getService();
        if(s != null){
        	boolean doRemove = false;
            synchronized (listLock) {
            	// Taken out of the pending set so a later flushPendingWatches does not send a
            	// second remove for it.
            	pendingWatchIds.remove(contactId);
                doRemove = canRemoveWatch(contactId);
            }
            if(doRemove){
            	// The server call is made after listLock has been released.
            	s.removeFromWatchlist(contactId);
            }
        }
    }

	public final void startSyncThread() {
		syncThread = new PhotoLoader();
		syncThread.start();
	}

	/**
	 * Must be called with listLock held. It accepts an id that is not watched, or one whose remove
	 * is still pending, and the final add returns false when an add is already pending. Example:
	 * "a" watched with no remove pending gives false; "a" watched with a remove pending and no
	 * pending add gives true, and "a" is recorded as a pending add.
	 */
	public final boolean canAddWatch(final String contactId) {
		// can add if not already added, or remove is still in pending list
		return contactId != null
				&& (!watchedIds.contains(contactId) 
						|| pendingRemoveWatchIds.contains(contactId)) 
				&& pendingAddWatchIds.add(contactId);
	}

	/**
	 * The mirror of canAddWatch, also called with listLock held: it accepts an id that is watched
	 * or whose add is pending, and refuses a second pending remove for the same id.
	 */
	public final boolean canRemoveWatch(String contactId) {
		// can remove if already added, or add is still waiting for response
		return contactId != null
				&& (watchedIds.contains(contactId)
						|| pendingAddWatchIds.contains(contactId))
								&& pendingRemoveWatchIds.add(contactId);
	}

	public final void watchGroup(Group group) {
		ChatService s = getService();
		if (s != null) {
			// Protocol version 2 and later asks for presence of the whole group by id; older
			// versions send the member ids that canAddWatch accepts.
			if (s.getProtocolVersion() >= 2) {
				s.addGroupPresence(group.getId());
			} else {
				final StringBuilder sb = new StringBuilder(200);
				int count = 0;
				synchronized(listLock){
					final Person[] persons = group.getPersons();
					for (int i = 0; i < persons.length; i++) {
						final String contactId = persons[i].getId();
						// Dropped from the pending set so a later flush does not remove members of
						// a watched group.
						pendingWatchIds.remove(contactId);
						if(canAddWatch(contactId)){
							sb.append(contactId);
							sb.append('|');
							count++;
						}
					}
				}
				// Example: members a, b and c where b is already watched give "a|c" with count 2;
				// nothing is sent when no member is accepted.
				int len = sb.length();
				if(len > 0){
					AppLogger.fine("adding %d contacts to watch list", count);
					sb.setLength(len - 1); // drop trailing '|'
					s.addToWatchlist(sb.toString());
				}
			}
		}
	}

	/**
	 * @return first friend found containing specified address, or null if not found.
	 */
	public Person getContactByEmail(String address) {
		synchronized(cacheLock){
			// The address is tried as an id first; after that the scan calls
			// address.equalsIgnoreCase, so the address must not be null. Because HashMap order is
			// unspecified, the match returned is any matching contact.
			final Person p = getContact(address);
			if(p != null){
				return p;
			}
			for (final Iterator iter = contactRefs.values().iterator(); iter.hasNext();) {
				WeakReference wR = (WeakReference) iter.next();
				Person p2 = (Person) wR.get();
				if(p2 != null && address.equalsIgnoreCase(p2.getMailAddress())) {
					AppLogger.fine("found by email address: %s", p2);
					return p2;
				}
			}
			return null;
		}
	}

	/**
	 * Collects the public groups matching the given id.
	 * @return list of groups or an empty list, never null
	 */
	public List findGroups(String str) {
		final ArrayList result = new ArrayList();
		// The list may hold several groups with the same id; updateOnlineCount and
		// importGroupContacts update each of them.
		rootGroup.collectPublicGroups(result, str);
		return result;
	}

	/**
	 * @return Group or null if not found
	 */
	public Group getGroup(final String groupId) {
		return rootGroup.findGroup(groupId);
	}

	/**
	 * @param contactId
	 * @return <code>true</code> if this contact is part of the favorites list
	 */
	public boolean isFavoriteId(String contactId) {
		return favoriteList.containsPersonId(contactId);
	}

	public void watchContact(String contactId) {
		markWatched(contactId);
	}

	public String getWatchListIds() {
		// Example: watched ids a and b give "a|b", in no fixed order; an empty set gives "".
		final StringBuilder sb = new StringBuilder(watchedIds.size());
		synchronized (listLock) {
			for (final Iterator iter = watchedIds.iterator(); iter.hasNext();) {
				sb.append(iter.next());
				sb.append('|');
			}
		}
		int len = sb.length();
		if(len > 0){
			sb.setLength(len - 1); // drop trailing '|'
		}
		return sb.toString();
	}

	public void onContactRequestFailed(String groupId) {
		AppLogger.fine("failed to import group %s", groupId);
		// Resetting the import flag lets the import of these groups be requested again.
		List found = findGroups(groupId);
		for (final Iterator iter = found.iterator(); iter.hasNext();) {
			Group group = (Group) iter.next();
			group.resetImportRequested();
		}
	}

	public final void addGroup(final JSONObject addGroupEntry) throws JSONException {
		String groupId = addGroupEntry.getString("groupId");
		// Removed before the return code is checked, so a failed add also drops the pending name.
		String t = (String) pendingGroupNames.remove(groupId);
		if(t == null){
			t = groupId;
		}

		int returnCode = addGroupEntry.getInt("returnCode");
		AppLogger.fine("addGroup groupId = %s, returnCode = %d", groupId, returnCode);
		if (returnCode == 200) {
			Group parent = this.getRootGroup();
			// Nested ids use "::": for "Sales::East" the parent id is "Sales" and, without a
			// pending name, the name is "East". If the parent is not found, getGroup returns null
			// and addGroup(Group, ...) falls back to the root group.
			int x = groupId.lastIndexOf("::");
			if (x != -1) {
				String parentId = groupId.substring(0, x);
				parent = getGroup(parentId);
				if (t.equals(groupId)) {
					t = groupId.substring(x + 2, groupId.length());
				}
			}
			// getBoolean throws a JSONException when "isPrivate" is missing.
			boolean isPublic = !addGroupEntry.getBoolean("isPrivate");
			addGroup(parent, groupId, t, isPublic);
		} else {
			AppLogger.fine("Error adding group: "+ t);
		}
	}

	/**
	 * Processes a command from the server.
	 */
	public boolean handleCommand(	// process changes to the buddy list, not the actual buddies
		final String action,
		final JSONObject json) throws JSONException {
			// parseSubcommand maps an unknown name to ActionType.unknown, which ends up in the
			// default branch.
			switch (parseSubcommand(action)) {
			case buddylist:
				final JSONArray items = json.getJSONArray("buddylist");
				importBuddyList(items);
				// notify of online status
				notifyStatus(0);
				AppLogger.fine("Contact list created.");
				return true;	// buddylist command handled
			case addUser:
				addUser(json);
				break;
			case removeUser:
				removeUser(json);
				break;
			case renameUser:
				renameUser(json);
				break;
			case addGroup:
				addGroup(json);
				break;
			case removeGroup:
				removeGroup(json);
				break;
			case renameGroup:
				renameGroup(json);
				break;
			case getGroup:	// import the group contents
				importPublicGroup(json);
				break;
			default:
				AppLogger.fine("ignored command=buddylist subcommand=%s", action);
				break;
			}
		// Only the full buddylist returns true; every other subcommand returns false.
		return false;	// this is a state change other than the full buddylist
	}

	public Set parseContacts(final JSONArray contacts) {
		final Set changed = new HashSet();
		int end = contacts.length();
		for(int i = 0; i < end; i++) {
			try {
				// Each bad entry is logged and skipped. A valid entry is marked watched even when
				// its data did not change, and the returned set holds only the contacts whose data
				// changed.
				JSONObject entry = contacts.getJSONObject(i);
				final String contactId = entry.getString("id");
				Person p = getOrCreateContact(contactId, null, false);
				if(p.importFromWatchList(entry)) {
					changed.add(p);
				}
				markWatched(contactId);
			} catch (final Exception ignore) {
				AppLogger.fine(ignore);
			}
		}
		return changed;
	}

	/**
	 * Updates local cache with new contact information.
	 * @return always <code>true</code>
	 */
	public boolean updateDisplayNames(ContentValues newNames) {
		if (newNames != null) {
			synchronized (displayNames) {
				for (Iterator i = newNames.valueSet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					String id = (String) entry.getKey();
					String newDisplayName = (String) entry.getValue();
					// put returns the previous name, so listeners hear of new ids and changed
					// names only. Example: a cached as "Ann" and received as "Ann" gives no event;
					// b with no entry gives one. This takes cacheLock inside the displayNames
					// lock.
					if (!newDisplayName.equals(displayNames.put(id, newDisplayName))) {
						Person p = getOrCreateContact(id, newDisplayName, false);
						listeners.notifyUserRenamed(p);
					}
				}
			}
		}
		return true;
	}

	public void requestPublicGroupAdd(Group group) {
		if (group == null || !group.isPublic()) {
			throw new IllegalArgumentException("group must be public");
		}
		ChatService s = getService();
		if (s != null) {
			String id = group.getId();
			// The name is stored so that addGroup(JSONObject) can use it when the server replies.
			pendingGroupNames.put(id, group.getName());
			s.addBuddyGroup(id, false);
		}
	}

	/**
	 * Resolves contact's display name using cached information.
	 * @return the display name from the cache, or the id if no match is found
	 */
	public String resolveDisplayName(String id) {
		synchronized(displayNames){
			// For an id seen for the first time, a null marker is stored and one search starts.
			// Until a name is stored for it, every later call returns the id without searching
			// again. Example: "x" starts a search and returns "x"; a second call returns "x";
			// after updateDisplayNames stores "Xavier", the call returns "Xavier".
			if(!displayNames.containsKey(id)){
				displayNames.put(id, null);
				SearchCache.getInstance().search(id, true, this);
				return id;
			}
			String p = (String) displayNames.get(id);
			if(p == null){
				p = id;
			}
			return p;
		}
	}

	public void removeListener(GroupListener l) {
		listeners.removeListener(l);
	}

	public void requestUserInfo(String id) {
		ChatService s = getService();
		if (s != null) {
			s.requester.httpComm.getUserInfo(id);
		}
	}

	public final void addUser(final JSONObject json)
			throws JSONException {
		final String contactId = json.getString("userId");
		final String groupId = json.getString("groupId");
		Person contact = getOrCreateContact(contactId, null, false);
		AppLogger.fine("addUser contactId = %s, groupId = %s", contactId,
				groupId);
		// The group is used without a null check, so it must already be in the tree.
		final Group group = getGroup(groupId);
		if (group.addPerson(contact, true)) {
			listeners.notifyUserAddedToPrivateGroup(group, contact);
		}
		// True only for adds started through sendAddBuddy with isSelfInitiated set.
		if (pendingAddIds.remove(contactId)) {
			// this add was requested locally, so also add the contact to favorites
			addFavorite(contact);
		}
	}

	public final void removeUser(final JSONObject json)
			throws JSONException {
		final String contactId = json.getString("userId");
		final String groupId = json.getString("groupId");
		AppLogger.fine("removeUser contactId = %s group = %s", contactId,
				groupId);
		// The contact may be null when it is not cached; it is passed on as is. addContactToGroup
		// then sends the listeners a removed-from-private-group event.
		Person contact = getContact(contactId);
		final Group group = getGroup(groupId);
		group.removePerson(contact);
		addContactToGroup(group, contact);
	}

	public ChatListManager getChatListManager() {
		SametimeSession s = this.session;
		return s != null ? s.getChatListManager() : null;
	}

	public void forgetContact(String id) {
		if (id != null) {
			synchronized (listLock) {
				// pendingAddWatchIds is left untouched.
				watchedIds.remove(id);
				pendingWatchIds.remove(id);
				pendingRemoveWatchIds.remove(id);
			}
		}
	}

	public final String getUserKey() {
		String uKey = this.userKey;
		if(uKey == null) {
			final SametimePreferences prefs = SametimePreferences.getInstance();
			// Built once from the preferred user name and server URI, then reused from the field.
			this.userKey = AccountHelper.getInstance().createUserKey(prefs.getUserName(), prefs.getServerUriString());
			uKey = this.userKey;
		}
		return uKey;
	}

	public final void setUserName(final String contactId, final String newName) {
		AppLogger.fine("userId = %s, newName = %s", contactId, newName);
		Person p = null;
		if (contactId != null && newName != null) {
			p = getContact(contactId);
			// Listeners always hear of this call: with the contact when its name changed, and with
			// null when an argument is missing, the contact is not cached or the name is the same.
			if (p != null && !newName.equals(p.getName())) {
				// don't update if name is the same
				p.setDisplayName(newName);
				if (isFavorite(p)) {
					Context context = getContext();
					if (context != null) {
						// Only favorites keep their name in the database, so only they need an
						// update.
						ContactDbHelper.updateContactName(context, p);
					}
				}
				listeners.notifyUserRenamed(p);
				return;
			}
		}
		listeners.notifyUserRenamed(null);
	}

	public boolean removeFavoriteFromDb(Context ctx, Person p) {
		if (ctx != null && p != null) {
			try {
				String id = p.getId();
				// The database delete runs only when the contact was in the in-memory favorites.
				// Any exception is logged and the method returns false.
				if (favoriteList.removePerson(p)) {
					ContactDbHelper.deleteFavorite(ctx, id, getUserKey());
					notifyContactAdded(p);
					return true;
				}
			} catch (Exception e) {
				AppLogger.fine(e, "removeFromFavoriteList(%s)", p);
			}
		}
		return false;
	}

	public final void renameUser(final JSONObject json) throws JSONException {
		String contactId = json.getString("userId");
		String newName = json.getString("newUserDisplayName");
		setUserName(contactId, newName);
	}

	public final void renameGroup(final JSONObject json) throws JSONException {
		String oldGroupId = json.getString("oldGroupId");
		String newGroupId = json.getString("newGroupId");
		AppLogger.fine("renameGroup %s to %s", oldGroupId, newGroupId);
		// Only the name changes; the group keeps oldGroupId as its id. Example: "Team::New" gives
		// the name "New".
		Group group = getGroup(oldGroupId);
		if (group == null) {
			AppLogger.fine("group %s not found", oldGroupId);
		} else {
			/*
			 * get the simple name of the group from newGroupId
			 * i.e. foo::bar = bar
			 */
			int x = newGroupId.lastIndexOf("::");
			String newName;
			if (x > -1) {
				newName = newGroupId.substring(x + 2, newGroupId.length());
			} else {
				newName = newGroupId;
			}

			group.setName(newName);
			Group parent = group.getParent();
			// order changed after rename
			parent.sortGroups();
			listeners.notifyGroupRenamed(group);
		}
	}

	public final void removeGroup(final JSONObject json)
			throws JSONException {
		final String groupId = json.getString("groupId");
		AppLogger.fine("removeGroup groupId = %s", groupId);
		// Boolean.parseBoolean accepts only "true", in any case, so a missing or malformed value
		// marks the group public.
		final boolean isPublic = !Boolean.parseBoolean(json.getString("isPrivate"));
		Group group = getRootGroup().removeGroup(groupId, isPublic);
		if (group != null) {
			listeners.notifyGroupRemoved(group);
		}
	}

	/** True while a buddy list is being imported; a full refresh follows it. */
	public volatile boolean busy;

	public boolean isBusy() {
		return busy;
	}

	public final void importBuddyList(JSONArray json) {
		// Cleared in finally, so an import that throws still leaves busy false.
		busy = true;
		try {
			importBuddyListNode(rootGroup, json);
		} finally {
			busy = false;
		}
	}

	public void notifyContactAdded(Person p) {
		// Goes to the listeners' status update callback; favorites changes and presence changes
		// both use it.
		listeners.notifyPeopleStatusUpdate(p);
	}

	public void notifyContactRemoved(Person p) {
		// Goes to the user info callback; setIconData uses it after a new photo.
		listeners.notifyUserInfo(p);
	}

	public void notifyContactChanged(Person p) {
		listeners.notifyUserRenamed(p);
	}

	public void addContactToGroup(Group group, Person p) {
		listeners.notifyUserRemovedFromPrivateGroup(group, p);
	}

	public final void markWatched(String contactId) {
		if (contactId != null) {
			synchronized (listLock) {
				watchedIds.add(contactId);
				// Once confirmed, canAddWatch refuses this id until a remove for it is pending.
				pendingAddWatchIds.remove(contactId);
			}
		}
	}

	public void clearPhotoDownloadInProgress(String id) {
		Person p = getContact(id);
		if(p != null) {
			p.setPhotoDownloadInProgress(false);
		}
	}

	public void notifyStatus(final int type) {
		// Favorites are restored before listeners hear that the list was retrieved.
		loadFavorites();
		listeners.notifyPeopleBuddyListRetrieved(type);
	}

	public void notifyContacts(Set visibles) {
		listeners.notifyPeopleStatusUpdates(visibles);
	}

	// removes the pending watch ids from the server watch list in batches
	public void flushPendingWatches() {
		ChatService s = getService();
		if (s != null) {
			List batches = new ArrayList();
			final StringBuilder buffer = new StringBuilder(1050);
			synchronized (listLock) {
				for (Iterator iterator = pendingWatchIds.iterator(); iterator.hasNext();) {
					final String contactId = (String) iterator.next();
					if (canRemoveWatch(contactId)) {
						buffer.append(contactId);
						buffer.append('|');
						int len = buffer.length();
						// Batches close once the text passes 1000 characters, and the capacity of
						// 1050 leaves room for the last id. Example: with ten-character ids each
						// adds 11 characters, so after 91 ids the length is 1001 and a
						// 1000-character batch of 91 ids is stored.
						if (len > 1000) {
							buffer.setLength(len - 1);		// drop trailing |
							batches.add(buffer.toString());
							buffer.setLength(0);
						}
					}
				}
				// Cleared completely, including ids that canRemoveWatch refused.
				pendingWatchIds.clear();
			}
			int len = buffer.length();
			if (len > 0) {
				buffer.setLength(len - 1);		// drop trailing |
				batches.add(buffer.toString());
			}
			// Server calls are made after listLock has been released.
			for (Iterator iterator = batches.iterator(); iterator.hasNext();) {
				String ids = (String) iterator.next();
				s.removeFromWatchlist(ids);
			}
		}
	}

	public void requestPhoto(Person p, String url) {
		ChatService s = getService();
		if (s != null) {
			s.requestPhoto(p.getId(), url);
		}
	}

	/**
	 * Recursively builds a list of all Persons in a group and its subgroups.
	 */
	public List getContactsInGroup(Group group) {
		ArrayList list = new ArrayList();
		if(group != null) {
			Person[] persons = group.getPersons();
			for(int i = 0; i < persons.length; i++) {
				// Placeholders and contacts whose canCall is true are skipped. The duplicate check
				// covers only this group's own members, while subgroup results are appended as
				// they come. A null group gives an empty list.
				if(!persons[i].isPlaceholder() && !persons[i].canCall() && !list.contains(persons[i])) {
					list.add(persons[i]);
				}
			}
			List groups = Arrays.asList(group.getGroupArray());
			for(final Iterator iterator = groups.iterator(); iterator.hasNext();) {
				Group g = (Group) iterator.next();
				list.addAll(getContactsInGroup(g));
			}
		}
		// Relies on Person being Comparable. Each recursion level sorts its own part, and this
		// sort orders the combined list.
		Collections.sort(list);
		return list;
	}

	private static final Comparator ALPHA_SORT = new Comparator(){
		public int compare(Object o1, Object o2) {
			// Orders case-insensitively by id, so "beta" comes before "Gamma" even though 'G'
			// sorts before 'b' in plain string order.
			return ((Group)o1).getId().compareToIgnoreCase(((Group)o2).getId());
		}
	};

	/**
	 * sorted alpha list of non-public groups, may be empty but never null
	 */
	public List getGroups() {
		synchronized (cacheLock) {
			ArrayList buff = new ArrayList();
			rootGroup.collectNonPublicGroups(buff);
			Collections.sort(buff, ALPHA_SORT);
			return buff;
		}
	}

	public Group addGroup(Group parent, String argGroupId, String argName,
			final boolean isPublic) {
		if (argGroupId == null) {
			throw new IllegalArgumentException("id is null");
		}
		// check to see if the group already exists
		Group group;
		synchronized(cacheLock) {
			if(parent == null) {
				parent = rootGroup;
			}
			// An existing group with the same id is reused, and a null name falls back to the id.
			group = parent.findGroup(argGroupId);
			if (group == null) {
				group = new Group(argGroupId, argName == null? argGroupId: argName, isPublic);
			}
			parent.addGroup(group);
			// keep subgroups sorted
			parent.sortGroups();
		}
		// Online counts and listener events are handled after cacheLock has been released.
		resetOnlineCount(group);
		listeners.notifyGroupAdded(group);
		return group;
	}

	public void setIconData(String contactId, byte[] iconData) {
		Person p = getOrCreateContact(contactId, null, false);
		// Creates the contact if it is missing; listeners hear of it only when onPhotoReceived
		// reports true.
		if (p.onPhotoReceived(iconData)) {
			notifyContactRemoved(p);
		}
	}

	/**
	 * @return cached contact, or a new contact if not found in the cache
	 * @param addToWatchList if true the contact is also added to the watch list
	 */
	public Person getOrCreateContact(final String contactId, String displayName,
			final boolean addToWatchList) {
		Person contact = null;
		synchronized(cacheLock){
			contact = getContact(contactId);
			// A new contact gets the name through its constructor; an existing one gets it as its
			// default display name, and only when the name is not null.
			if(contact == null){
				contact = createContact(contactId, displayName);
			}
			else
				if(displayName != null){
					contact.setDefaultDisplayName(displayName);
				}
		}
		if(addToWatchList){
			// Runs after cacheLock has been released, so listLock is never taken inside it.
			addToWatchList(contactId);
		}
		return contact;
	}

	public final Person createContact(String contactId, String displayName) {
		Person contact;
		contact = new Person(this, contactId, displayName, 0, null);
		// Replaces any entry for the id; callers check getContact first while holding cacheLock.
		contactRefs.put(contactId, new WeakReference(contact));
		return contact;
	}

	public void addToWatchList(String contactId){
        ChatService s = getService();
        if(s != null){
            boolean doAdd = false;
            synchronized(listLock){
            	// Removed from the pending set so a later flush does not remove the id from the
            	// server watch list.
            	pendingWatchIds.remove(contactId);
            	doAdd = canAddWatch(contactId);
            }
            if(doAdd){
            	s.addToWatchlist(contactId);
            }
        }
    }

	/**
	 * Updates the cache with fully-resolved contact information.
	 * @return the cached contact
	 */
	public Person updateContact(Person lazy, String realId, String displayName, int presence, String statusMessage) {
		boolean didUpdate = false;
		synchronized(cacheLock){
			String id = lazy.getId();
			// Moves a placeholder to its real id. When realId is already cached, that instance is
			// updated and returned instead, and the placeholder's old entry is dropped. Example:
			// lazy "u1" with realId "U-1" and nothing cached is re-keyed to "U-1".
			if (!realId.equals(id)) {
				contactRefs.remove(id);
			}
			Person cached = getContact(realId);
			if(cached == null){
				lazy.setKey(realId);
				contactRefs.put(realId, new WeakReference(lazy));
			}
			else{
				lazy = cached;
			}
			lazy.contactList = this;
			lazy.setDefaultDisplayName(displayName);
			lazy.initPhoto();
			didUpdate = lazy.setPresence(presence);
			lazy.setStatusMessage(statusMessage);
			lazy.placeholder = false;
		}
		// Runs outside the lock. Listeners hear of the contact only when setPresence reports a
		// change.
		lazy.requestUpdate();
		if (didUpdate) {
			// presence changed
			notifyContactAdded(lazy);
		}
		return lazy;
	}

	public Group[] parseGroups(ContentValues groups) {
		if(groups == null){
			return new Group[0];
		}
		int end = 0;
		Group[] result = new Group[groups.size()];
		for(Iterator i = groups.valueSet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String id = (String) entry.getKey();
			Group g = getGroup(id);
			// An id that is found only as a non-public group, or not at all, gets a new public
			// Group that takes the value as its name.
			if (g == null || !g.isPublic()) {
				g = new Group(id, (String) entry.getValue(), true);
			}
			result[end++] = g;
		}
		return result;
	}

	public void sendAddBuddy(String loginId, String displayName,
	        String type, boolean isSelfInitiated) {
	    ChatService s = getService();
		if(s != null) {
			if(isSelfInitiated){
				// Recorded so that addUser adds the contact to favorites once the server confirms
				// the add.
				pendingAddIds.add(loginId);
			}
			s.addBuddy(loginId, displayName);
			if(type != null){
				s.renameBuddy(loginId, type);
			}
		}
	}

	public Person[] createContacts(ContentValues contacts) {
		if(contacts == null){
			return new Person[0];
		}
		int end = 0;
		// Each entry fills one slot, so the array length equals contacts.size().
		Person[] result = new Person[contacts.size()];
		for(Iterator i = contacts.valueSet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String id = (String) entry.getKey();
			String displayName = (String) entry.getValue();
			Person p = getOrCreateContact(id, displayName, false);
			result[end++] = p;
		}
		return result;
	}

	public void addListener(GroupListener l) {
		listeners.addListener(l);
	}

	public void onSearchError(String key, int errCode) {
		// Code 7 is logged; every other code is ignored.
		if (errCode == 7) {
			AppLogger.fine("Contact not found: %s", key);
		}
	}

	@Override
	public boolean onSearchResult(String requestId, boolean findStrongMatch,
			ContentValues results) {
		AppLogger.fine("search result received for %s, isUser=%b, results=%s",
				requestId,
				findStrongMatch, results);
		Person[] contacts = createContacts(results);
		for (int i = 0; i < contacts.length; i++) {
			Person p = contacts[i];
			String id = p.getId();
			// Only the contact whose id equals the request id, and that is not already a favorite,
			// is watched, refreshed and added to favorites. Results for other ids are still cached
			// by createContacts, and the method always returns true.
			if (id.equals(requestId) && !isFavorite(p)) {
				addToWatchList(id);
				if (!p.updateInProgress) {
					p.requestUpdate();
				}
				favoriteList.addPerson(p);
				// update UI
				notifyContactAdded(p);
				return true;
			}
		}
		return true;
	}

	public void updateWatchList(Person[] people, int maxContacts) {
		final ChatService s = getService();
		if(s != null && people != null){
			int limit = people.length;
			// A negative maxContacts means no limit.
			if(maxContacts >= 0){
				limit = Math.min(limit, maxContacts);
			}
			final StringBuilder buff = new StringBuilder(16 * limit);
			synchronized(listLock){
				int count = 0;
				for(int i = 0; i < people.length; i++){
					if(people[i] != null){
						final String id = people[i].getId();
						pendingWatchIds.add(id);
						if(canAddWatch(id)){
							buff.append(id);
							buff.append('|');
						}
						// count covers every non-null entry, including those canAddWatch refused,
						// and each counted id is added to pendingWatchIds. Example: [a, null, b,
						// c] with a limit of 2 processes a and b.
						if(++count == limit){
							break;
						}
					}
				}
			}
			int len = buff.length();
			if(len > 0){
				buff.setLength(len - 1);  // drop trailing '|'
			}
			// Called even when the text is empty.
			s.addToWatchlist(buff.toString());
		}
	}

	public boolean addFavorite(Person p) {
		Context context = getContext();
		return context != null && addFavoriteToDb(context, p);
	}

	public boolean removeFavorite(Person p) {
		Context context = getContext();
		return context != null && removeFavoriteFromDb(context, p);
	}

	public boolean addFavoriteToDb(Context context, Person p) {
		if (context != null && p != null) {
			// An existing favorite returns true without a database write. The insert comes before
			// the in-memory add, so a failing insert leaves the list unchanged.
			if (!isFavorite(p)) {
				try {
					ContactDbHelper.insertContact(context, p, getUserKey());
					favoriteList.addPerson(p);
					// show favorite list change to user
					notifyContactAdded(p);
				} catch (Exception e) {
					AppLogger.fine(e, "addToFavoriteList(%s)", p);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void restoreFavorites(Context ctx) {
		if (ctx != null) {
			try {
				// The in-memory list is rebuilt from the database rows for this user key. Uncached
				// ids start a search, and onSearchResult later adds them. An exception ends the
				// loop and leaves the list partly built.
				favoriteList.clear();
				String uKey = getUserKey();
				for (Iterator iter = ContactDbHelper.getFavorites(ctx, uKey).iterator(); iter
				        .hasNext();) {
					String id = (String) iter.next();
					Person p = getContact(id);
					if (p == null) {
						SearchCache.getInstance().search(id, true, this);
						continue;
					}
					if (favoriteList.addPerson(p)) {
						ContactDbHelper.updateCommunity(ctx, p.getId(), uKey);
						notifyContactAdded(p);
					}
				}
			} catch (Exception e) {
				AppLogger.fine(e, "retrieveFavoriteList()");
			}
		}
	}

	public final void loadFavorites() {
		Context ctx = getContext();
		if (ctx != null) {
			restoreFavorites(ctx);
		}
	}

	public final void importGroupContacts(List groups, JSONArray json) {
		int len = json.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject entry = json.getJSONObject(i);
				// Each contact is added to every matching group; bad entries are logged and
				// skipped. Every group is then marked imported and announced, even when some
				// entries failed.
				Person p = getOrCreateContact(entry.getString("contactId"), entry.getString("displayName"), false);
				for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
					Group g = (Group) iterator.next();
					g.addPerson(p, true);
				}
			} catch (Exception e) {
				AppLogger.fine(e);
			}
		}
		for (final Iterator iter = groups.iterator(); iter.hasNext();) {
			Group label = (Group) iter.next();
			label.markImported();
			listeners.notifyPublicGroupContentRetrieved(label);
		}
	}
	/**
	 * Note: the json parameters for this should contain groupId and count:
	 * onlineCount and totalCount respectively.
	 */
	public void updateOnlineCount(JSONObject json) {
		try {
			final String groupId = json.getString("groupId");
			final int total = json.optInt("totalCount", -1);
			int online = json.optInt("onlineCount", -1);
			AppLogger.fine("Public group %s totalCount: %d, onlineCount: %d", groupId, total, online);
			// A missing count becomes -1, and any invalid pair sets online to total. Example:
			// total 10 and online 12 give online 10.
			if(total == -1 || online == -1 || online > total){
				AppLogger.warning("Invalid data received for public group online count (see trace for details)");
				online = total;
			}
			List found = findGroups(groupId);
			for (final Iterator iter = found.iterator(); iter.hasNext();) {
				Group g = (Group) iter.next();
				// Listeners hear only of groups whose counts actually changed.
				if(g.updateCounts(total, online)){
					listeners.notifyGroupCountChanged(g);
				}
			}
		} catch (final JSONException e) {
			AppLogger.fine(e);
		}
	}

	public final void resetOnlineCount(final Group group) {
		if (group.isPublic()) {
			ChatService s = getService();
			// The counts are zeroed only when getPublicGroupCount returns true for the id.
			if (s != null && s.getPublicGroupCount(group.getId())) {
				group.updateCounts(0, 0);
			}
		}
	}

	public final void importBuddyListNode(Group parent, final JSONArray json) {
		// Recursive and clears the node first. An entry with "type" is a group whose "children"
		// are imported into it; any other entry is a contact keyed by "contactId". Since
		// displayName is read first, an entry without it is logged and skipped, and the remaining
		// entries go on.
		parent.clear();
		for (int i = 0; i < json.length(); i++) {
			try {
				final JSONObject entry = json.getJSONObject(i);
				// if it has a type attribute, it's a group otherwise a contact
				final String displayName = entry.getString("displayName");
				if (entry.has("type")) {
					String id = entry.getString("id");
					// Example: type "Public" makes a public group; any other value makes a private
					// one.
					boolean isPublic = "public".equalsIgnoreCase(entry.getString("type"));
					Group g = new Group(id, displayName, isPublic);
					parent.addGroup(g);
					resetOnlineCount(g);
					importBuddyListNode(g, entry.getJSONArray("children"));
				}
				else {
					Person p = getOrCreateContact(entry.getString("contactId"), null, false);
					p.setDisplayName(displayName);
					if(entry.has("isExternal")){
						p.setExternal(entry.getBoolean("isExternal"));
					}
					parent.addPerson(p, true);
				}
			} catch (Exception e) {
				AppLogger.fine(e, "importBuddyListFromJSON(%s, %s)", parent, json);
			}
		}
		// keep subgroups sorted
		parent.sortGroups();
	}

	public final ActionType parseSubcommand(String action) {
		try {
			// Matches the enum constant name exactly and case-sensitively; a null or unknown name
			// gives unknown.
			return ActionType.valueOf(action);
		} catch (final Exception e) {
			AppLogger.warning(e + " handling subcommand: " + action);
			return ActionType.unknown;
		}
	}

	public final void importPublicGroup(final JSONObject json) throws JSONException {
		final String groupId = json.getString("groupId");
		List found = findGroups(groupId);
		if(!found.isEmpty()) {
			final JSONArray params = json.optJSONArray("getGroup");
			if(params != null){
				AppLogger.fine("importing public group %s with %d contacts", groupId, params.length());
				// Every matching group gets the contacts, so only the first group is used to start
				// watching them; favorites are then reloaded so new members can be added.
				importGroupContacts(found, params);
				Group label = (Group) found.get(0);
				watchGroup(label);
				loadFavorites();
				AppLogger.fine("imported public group %s", groupId);
			}
			else{
				AppLogger.warning("Could not open public group: " + groupId);
				AppLogger.fine("failed to getGroup: %s", json);
				// Resetting the import flag lets the group be requested again.
				for (final Iterator iter = found.iterator(); iter.hasNext();) {
					Group label = (Group) iter.next();
					label.resetImportRequested();
				}
			}
		}
		else{
			AppLogger.fine("public group %s not found", groupId);
		}
	}
}
