/*
 * Keeps a lock-guarded map of watched people, keyed by id or mail address, plus a second map of
 * entries changed since the last drain. Observers are told of changes through a per-instance
 * provider URI. addToWatchList registers a person, applyUpdate swaps in fresh data for a watched
 * person and records it as updated, and updateAll and onUserUpdated notify observers once anything
 * matched. drainUpdated hands the pending changes to a reader.
 */
package app.contacts.watch;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.listeners.Person;
import app.log.AppLogger;
import app.provider.ChatContract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserWatchList {

	/**
	 * Shared by all instances; nextId increments it under the class lock, so concurrent
	 * constructors get distinct ids.
	 */
	public static int instanceCounter = 0;

	public final int instanceId;
	public final String name;
	public final ContentResolver resolver;
	public final Map watched;
	public final Map updated;
	public final Object lock;
	public final Uri uri;

	public static synchronized int nextId() {
		return instanceCounter++;
	}

	public UserWatchList(Context context, String name, int version) {
		instanceId = nextId();
		this.name = name;
		resolver = context.getContentResolver();
		watched = new HashMap();
		updated = new HashMap();
		lock = new Object();
		// The instance id becomes the last path segment, e.g. instance 3 notifies PERSON_URI/3, so
		// each list signals on its own path.
		uri = Uri.withAppendedPath(ChatContract.PERSON_URI, String.valueOf(instanceId));
		AppLogger.fine("%s-%d: content provider URI: %s", name, instanceId, uri);
	}

	public void clearWatchList() {
		AppLogger.fine("%s-%d: clearing watch list", name, instanceId);
		synchronized (lock) {
			watched.clear();
			updated.clear();
		}
	}

	public String getName() {
		return name;
	}

	public int getInstanceId() {
		return instanceId;
	}

	/**
	 * Copy and clear happen in one lock hold, so an update landing concurrently appears either in
	 * this result or in the next drain.
	 */
	public Map drainUpdated() {
		synchronized (lock) {
			Map result = new HashMap(updated);
			updated.clear();
			return result;
		}
	}

	public Map getWatchedUsers() {
		synchronized (lock) {
			return new HashMap(watched);
		}
	}

	public int getWatchCount() {
		synchronized (lock) {
			return watched.size();
		}
	}

	public void notifyObservers() {
		AppLogger.fine("%s-%d: Notifying ContentObservers", name, instanceId);
		resolver.notifyChange(uri, null);
	}

	public final boolean applyUpdate(Person user) {
		String id = user.getId();
		synchronized (lock) {
			// Falls back to the mail address when the id is not a key, so people added under
			// either key match; unwatched people return false.
			if (watched.containsKey(id) == false) {
				id = user.getMailAddress();
			}
			if (watched.containsKey(id) == false) {
				return false;
			}
			watched.put(id, user);
			updated.put(id, user);
		}
		// Called after the lock is released, so this Person callback never runs while the list's
		// lock is held.
		user.addToWatchList();
		AppLogger.fine("%s-%d: added to updated people list: %s", name, instanceId, id);
		return true;
	}

	public void addToWatchList(String id, Person user) {
		AppLogger.fine("%s-%d: add to watch list: %s", name, instanceId, id);
		if (id == null) throw new IllegalArgumentException("id must not be null");
		boolean notify = false;
		synchronized (lock) {
			// An existing key is left untouched, so a repeated add neither replaces the stored
			// Person nor notifies.
			if (watched.containsKey(id) == false) {
				watched.put(id, user);
				notify = (user != null);
			}
		}
		if (notify) {
			// Only a person whose hasName2 is true is published at once; otherwise requestUpdate
			// is called and nothing is marked updated yet.
			if (user == null || user.hasName2()) {
				synchronized (lock) {
					// The lock was released in between, so an entry removed or replaced meanwhile
					// is not put into the updated map.
					if (watched.get(id) == user) {
						updated.put(id, user);
					}
				}
				notifyObservers();
			} else {
				AppLogger.fine("%s-%d: refreshing user info: %s", name, instanceId, id);
				user.requestUpdate();
			}
		}
	}

	public void removeFromWatchList(String id) {
		if (id == null) return;
		AppLogger.fine("%s-%d: removing from watch list: %s", name, instanceId, id);
		synchronized (lock) {
			watched.remove(id);
			updated.remove(id);
		}
	}

	public void updateAll(Set users) {
		boolean notify = false;
		Iterator i = users.iterator();
		while (i.hasNext()) {
			Object user = i.next();
			// The |= keeps applying every person after the first match, and observers get one
			// notification for the whole set.
			notify |= applyUpdate((Person)user);
		}
		if (notify) {
			notifyObservers();
		}
	}

	public void onUserUpdated(Person user) {
		if (applyUpdate(user)) {
			notifyObservers();
		}
	}

}
