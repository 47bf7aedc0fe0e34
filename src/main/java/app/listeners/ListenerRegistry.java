/*
 * Keeps three listener lists, for counts, people and groups, and fans events out to the matching
 * list. addListener files one object into every list whose subtype it implements, and
 * removeListener takes it out of all three. Changes to the lists happen under a single shared
 * lock. Each notify method copies its list under that lock and then calls the listeners with the
 * lock released, in the order they were added. An exception from one listener is logged and does
 * not stop delivery to the rest.
 */
package app.listeners;

import app.log.AppLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ListenerRegistry {
    public final List buddyListListeners = new ArrayList();
    public final List contactListeners = new ArrayList();
    public final List groupListeners = new ArrayList();
    /**
     * Guards all three lists together, so the lists change as one unit with respect to clear, add
     * and remove.
     */
    public final Object lock = new Object();

    /**
     * All three lists are emptied under one lock hold, so no getter copy can see one list cleared
     * and another not. A notify loop that already took its copy still calls the listeners in that
     * copy.
     */
    public void clear() {
        synchronized (this.lock) {
            this.buddyListListeners.clear();
            this.contactListeners.clear();
            this.groupListeners.clear();
        }
    }

    /**
     * Returns a fresh copy so callers can iterate without the lock. A listener added or removed
     * during a notify loop therefore does not disturb that loop. A callback that calls addListener
     * or removeListener only briefly takes the lock again, which is never held across the
     * callbacks.
     */
    public List getBuddyListListeners() {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList(this.buddyListListeners);
        }
        return arrayList;
    }

    /**
     * Same copy-on-read rule as getBuddyListListeners, for the people list.
     */
    public List getContactListeners() {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList(this.contactListeners);
        }
        return arrayList;
    }

    /**
     * Same copy-on-read rule, for the group list that the group notify methods walk.
     */
    public List getGroupListeners() {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList(this.groupListeners);
        }
        return arrayList;
    }

    /**
     * The three checks are independent, so one object can land in several lists. For example, an
     * object implementing CountListener and PersonListener goes into the buddy and contact lists.
     * Adding it a second time adds nothing, because contains compares with equals. A null listener
     * fails every instanceof check, and so does one that implements no subtype, so nothing is
     * added.
     */
    public void addListener(GroupListener listener) {
        synchronized (this.lock) {
            if ((listener instanceof GroupListener.CountListener) && !this.buddyListListeners.contains(listener)) {
                AppLogger.fine("add BuddyList listener %s", listener);
                this.buddyListListeners.add((GroupListener.CountListener) listener);
            }
            if ((listener instanceof GroupListener.PersonListener) && !this.contactListeners.contains(listener)) {
                AppLogger.fine("add ContactUpdates listener %s", listener);
                this.contactListeners.add((GroupListener.PersonListener) listener);
            }
            if ((listener instanceof GroupListener.GroupNodeListener) && !this.groupListeners.contains(listener)) {
                AppLogger.fine("add GroupUpdates listener %s", listener);
                this.groupListeners.add((GroupListener.GroupNodeListener) listener);
            }
        }
    }

    /**
     * The listener is removed from every list whatever type it is, and a list that does not hold
     * it is unchanged. Since addListener blocks duplicates, one remove per list is enough. The log
     * call sits outside the lock, so it does not lengthen the time the lock is held.
     */
    public void removeListener(GroupListener listener) {
        AppLogger.fine("remove listener %s from all lists", listener);
        synchronized (this.lock) {
            this.buddyListListeners.remove(listener);
            this.contactListeners.remove(listener);
            this.groupListeners.remove(listener);
        }
    }

    /**
     * Sets the pattern for every notify method. It takes a snapshot, calls each listener in
     * registration order and catches Exception per listener, so one failure is logged at severe
     * and the next listener still runs. An Error is not caught, so it ends the loop.
     */
    public void notifyGroupAdded(Group group) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying groupAdded listener: %s", groupNodeListener);
                groupNodeListener.onGroupExpanded(group);
            } catch (Exception e) {
                AppLogger.severe(e, "groupAdded(%s) listener = %s", group, groupNodeListener);
            }
        }
    }

    /**
     * Walks the group snapshot; a listener registered during this loop first hears the next event.
     */
    public void notifyGroupCountChanged(Group group) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying groupCountChanged listener: %s", groupNodeListener);
                groupNodeListener.onGroupReset(group);
            } catch (Exception e) {
                AppLogger.severe(e, "groupCountChanged(%s) listener = %s", group, groupNodeListener);
            }
        }
    }

    /**
     * Same per-listener isolation as notifyGroupAdded; listeners still get the group object after
     * it is removed.
     */
    public void notifyGroupRemoved(Group group) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying groupRemoved listener: %s", groupNodeListener);
                groupNodeListener.onGroupRemoved(group);
            } catch (Exception e) {
                AppLogger.severe(e, "groupRemoved(%s) listener = %s", group, groupNodeListener);
            }
        }
    }

    /**
     * Delivers the renamed group to every group listener through the callback on the next call
     * line.
     */
    public void notifyGroupRenamed(Group group) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying groupRenamed listener listener: %s", groupNodeListener);
                groupNodeListener.onGroupAdded(group);
            } catch (Exception e) {
                AppLogger.severe(e, "groupRenamed(%s) listener = %s", group, groupNodeListener);
            }
        }
    }

    /**
     * The count is passed through unchanged to each CountListener, with no range check; zero or
     * negative values reach listeners as they are.
     */
    public void notifyPeopleBuddyListRetrieved(int count) {
        List buddyListListeners = getBuddyListListeners();
        for (int i = 0; i < buddyListListeners.size(); i++) {
            GroupListener.CountListener countListener = (GroupListener.CountListener) buddyListListeners.get(i);
            try {
                AppLogger.fine("notifying peopleBuddyListRetrieved listener: %s", countListener);
                countListener.onCountChanged(count);
            } catch (Exception e) {
                AppLogger.severe(e, "peopleBuddyListRetrieved listener = %s", countListener);
            }
        }
    }

    /**
     * Uses the contact-list snapshot, so only listeners that implement PersonListener receive
     * single-person updates.
     */
    public void notifyPeopleStatusUpdate(Person person) {
        List contactListeners = getContactListeners();
        for (int i = 0; i < contactListeners.size(); i++) {
            GroupListener.PersonListener personListener = (GroupListener.PersonListener) contactListeners.get(i);
            try {
                AppLogger.fine("notifying peopleStatusUpdate listener: %s", personListener);
                personListener.onPersonChanged(person);
            } catch (Exception e) {
                AppLogger.severe(e, "peopleStatusUpdate listener = %s", personListener);
            }
        }
    }

    /**
     * The same Set instance goes to every listener, so changes one listener makes to it are seen
     * by the listeners after it.
     */
    public void notifyPeopleStatusUpdates(Set people) {
        List contactListeners = getContactListeners();
        for (int i = 0; i < contactListeners.size(); i++) {
            GroupListener.PersonListener personListener = (GroupListener.PersonListener) contactListeners.get(i);
            try {
                AppLogger.fine("notifying peopleStatusUpdates listener: %s", personListener);
                personListener.onPersonsAdded(people);
            } catch (Exception e) {
                AppLogger.severe(e, "peopleStatusUpdates listener = %s", personListener);
            }
        }
    }

    /**
     * Group listeners receive the retrieved group; a failure is logged without naming the group.
     */
    public void notifyPublicGroupContentRetrieved(Group group) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying publicGroupContentRetrieved listener: %s", groupNodeListener);
                groupNodeListener.onGroupChanged(group);
            } catch (Exception e) {
                AppLogger.severe(e, "publicGroupContentRetrieved listener = %s", groupNodeListener);
            }
        }
    }

    /**
     * Both the group and the person go to each listener in one call, and both are logged on
     * failure.
     */
    public void notifyUserAddedToPrivateGroup(Group group, Person person) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying userAddedToPrivateGroup listener: %s", groupNodeListener);
                groupNodeListener.onPersonAdded(group, person);
            } catch (Exception e) {
                AppLogger.severe(e, "userAddedToPrivateGroup(%s, %s) listener = %s", group, person, groupNodeListener);
            }
        }
    }

    /**
     * Routed to the contact listeners with the person alone.
     */
    public void notifyUserInfo(Person person) {
        List contactListeners = getContactListeners();
        for (int i = 0; i < contactListeners.size(); i++) {
            GroupListener.PersonListener personListener = (GroupListener.PersonListener) contactListeners.get(i);
            try {
                AppLogger.fine("notifying userInfo listener: %s", personListener);
                personListener.onPersonRemoved(person);
            } catch (Exception e) {
                AppLogger.severe(e, "userInfo(%s) listener = %s", person, personListener);
            }
        }
    }

    /**
     * Mirrors notifyUserAddedToPrivateGroup on the same group snapshot, with the same failure
     * logging.
     */
    public void notifyUserRemovedFromPrivateGroup(Group group, Person person) {
        List groupListeners = getGroupListeners();
        for (int i = 0; i < groupListeners.size(); i++) {
            GroupListener.GroupNodeListener groupNodeListener = (GroupListener.GroupNodeListener) groupListeners.get(i);
            try {
                AppLogger.fine("notifying userRemovedFromPrivateGroup listener: %s", groupNodeListener);
                groupNodeListener.onPersonRemoved(group, person);
            } catch (Exception e) {
                AppLogger.severe(e, "userRemovedFromPrivateGroup(%s, %s) listener = %s", group, person, groupNodeListener);
            }
        }
    }

    /**
     * The last contact-list event; like the others, it sees only listeners registered before its
     * snapshot was taken.
     */
    public void notifyUserRenamed(Person person) {
        List contactListeners = getContactListeners();
        for (int i = 0; i < contactListeners.size(); i++) {
            GroupListener.PersonListener personListener = (GroupListener.PersonListener) contactListeners.get(i);
            try {
                AppLogger.fine("notifying userRenamed listener: %s", personListener);
                personListener.onPersonAdded(person);
            } catch (Exception e) {
                AppLogger.severe(e, "userRenamed(%s) listener = %s", person, personListener);
            }
        }
    }
}
