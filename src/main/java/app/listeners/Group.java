package app.listeners;

import app.log.AppLogger;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * persons is a set, so adding the same Person twice keeps one entry. groups keeps insertion order.
 * lock guards both collections and the import flags.
 */
public class Group extends TreeItem {
	public final Object lock = new Object();
	
	public Set persons = new HashSet();
	public List groups = new ArrayList();
	public boolean imported;
	public boolean importRequested;
	public boolean isPublic;
	public Group parent;
	/**
	 * -1 means no server count has been received yet. clear() restores this value.
	 */
	public int totalCount = -1;
	public int onlineCount = -1;
	
	public Group() {
		super();
	}
	
	public Group(String id) {
		this();
		this.id = id;
	}
	
	public Group(String id, String name, boolean isPublic) {
		this(id);
		// Only the last path segment is kept, so "Sales::East" becomes "East". index > 0 leaves a
		// name starting with "::" whole.
		int index = name.lastIndexOf("::");
		if (index > 0)
			name = name.substring(index + 2, name.length());
		this.name = name;
		this.isPublic = isPublic;
	}
	
	/** Get the first-level group members (e.g. Groups AND Persons) */ 
	public TreeItem[] getMembers(boolean omitOffline) {
		// Groups come first in list order, then persons. With 2 groups and 5 persons, 2 of them
		// offline and omitOffline set, the result has 5 entries.
		int posGroup;

		synchronized (lock) {
			posGroup = groups.size();
			TreeItem[] items = new TreeItem[posGroup + persons.size()];
	
			posGroup = 0;
			for (Iterator it = groups.iterator(); it.hasNext();) 
				items[posGroup++] = (TreeItem)it.next();
	
			int posPerson = posGroup;
			for (Iterator it = persons.iterator(); it.hasNext();) {
				Person person = (Person)it.next();
				if (!omitOffline || !person.isOffline())
					items[posPerson++] = person;
			}

			// Only the persons range is sorted; the groups keep their list order (see sortGroups).
			if (posGroup < posPerson)
				Arrays.sort(items, posGroup, posPerson);
	
			// Offline persons that were skipped left null slots at the end, so the array is
			// trimmed to the filled part.
			if (posPerson < items.length) {
				TreeItem[] itemsNoNulls = new TreeItem[posPerson];
				System.arraycopy(items, 0, itemsNoNulls, 0, posPerson);
				return itemsNoNulls;
			}
			
			return items;
		}
	}
	
	/** Set the parent of this group, used when this group is added to the parent */
	public final void setParent(Group parent) {
		this.parent = parent;
	}

	/**
	 * Returns the parent group. If this is a first-level group, then this returns null.
	 */
	public Group getParent() {
		return parent;
	}

	public final void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Every descendant's id is rewritten to prefix + name, public ones included. Call this after
	 * this group's own id is final.
	 */
	public final void updateChildPaths() {
		String prefix = getPathPrefix();
		for (Iterator it = groups.iterator(); it.hasNext();) {
			Group group = (Group)it.next();
			group.setId(prefix + group.getName());
			group.updateChildPaths();
		}
	}
	
	/**
	 * A public group keeps its id. Children are still re-pathed: with parent id "A" and name "B",
	 * the id becomes "A::B" and child "C" becomes "A::B::C".
	 */
	public void setName(String name) {
		this.name = name;
	    if (!isPublic()) {
		    String parentPrefix = (parent != null) ? parent.getPathPrefix() : "";
		    setId(parentPrefix + name);
	    }
	    updateChildPaths();
	}
	
	public void sortGroups() {
		synchronized (lock) {
			Collections.sort(groups);
		}
	}
	
	public Person[] getPersons() {
		synchronized (lock) {
			Person[] personArray = new Person[persons.size()];
			persons.toArray(personArray);
			return personArray;
		}
	}
	
	public Person[] getSortedPersons() {
		Person[] personArray = getPersons();
		if (personArray.length > 1)
			Arrays.sort(personArray);
		return personArray;
	}
	
	/** Most-efficient way to get the count */
	public int getPersonCount() {
		synchronized (lock) {
			return persons.size();
		}
	}
	
	/** Returns the ids of the persons in this group and its first-level groups, separated by '|' */
	public String getPersonIds() {
		StringBuilder sb = new StringBuilder(1000);
		appendPersonIds(sb, "|");
		// Only first-level child groups are added, not deeper ones. A person in both this group
		// and a child appears twice.
		Group[] groups = getGroupArray();
		for (int i = 0; i < groups.length; i++)
			groups[i].appendPersonIds(sb, "|");
		return sb.toString();
	}
	
	public final StringBuilder appendPersonIds(StringBuilder sb, String separator) {
		synchronized (lock) {
			for (Iterator it = persons.iterator(); it.hasNext();) {
				// separate from the ids already in the builder
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(((Person)it.next()).getId());
			}
			return sb;
		}
	}
	
	/**
	 * person.addGroup runs while this group's lock is held.
	 */
	public boolean addPerson(Person person, boolean addGroupToPerson) {
		synchronized (lock) {
			if (addGroupToPerson)
				person.addGroup(this);
			return addPerson(person);
		}
	}
	
	public boolean addPerson(Person person) {
		if (person == null)
			return false;

		synchronized (lock) {
			return persons.add(person);
		}
	}
	
	public boolean addPersons(Person[] persons) {
		boolean anyAdded = false;
	
		synchronized (lock) {
			// |= tries every element; the result is true if at least one was new.
			for (int i = 0; i < persons.length; ++i)
				anyAdded |= this.persons.add(persons[i]);
		}

		return anyAdded;
	}
	
	public boolean addPersons(List persons) {
		synchronized (lock) {
			return this.persons.addAll(persons);
		}
	}
	
	public boolean removePerson(Person person) {
		boolean removed = false;
		
		if (person != null) {
			synchronized (lock) {
				removed = persons.remove(person);
				// person.removeGroup is called even when the person was not in this group.
				person.removeGroup(this);
			}
		}
		
		return removed;
	}
	
	public boolean containsPerson(Person person) {
		synchronized (lock) {
			return persons.contains(person);
		}
	}
	
	public boolean containsPersonId(String userId) {
		synchronized (lock) {
			for (Iterator it = persons.iterator(); it.hasNext();) {
				Person person = (Person)it.next();
				if (person.getId().equals(userId))
					return true;
			}
			return false;
		}
	}
	
	public boolean hasAvailablePerson(boolean checkForOnline) {
        synchronized (lock) {
            Person person;

            for (Iterator it = persons.iterator(); it.hasNext();) {
                person = (Person)it.next();

                // Placeholders count only when checkForOnline is set and they are online.
                if (person.isPlaceholder()) { // for placeholders, all we care about is available online participants
                    if (checkForOnline && person.isOnline())
                        return true;
                }
                else {
                    if (person.canCall())
                        return true;
                }
            }

            // Child locks are taken while this lock is held, parent before child.
            for (Iterator it = groups.iterator(); it.hasNext();) {
                if (((Group)it.next()).hasAvailablePerson(checkForOnline))
                	return true;
            }
            
            return false;
        }
    }
	
	public void clear() {
		synchronized (lock) {
			persons.clear();
			groups.clear();
			imported = false;
			importRequested = false;
			totalCount = -1;
			onlineCount = -1;
		}
	}
	
	public Group addGroup(Group group) {
		synchronized (lock) {
			// A detached group is always accepted. A group is refused if it is this group or is
			// already a first-level group of its own current root.
			if (group != this && !group.getRoot().containsGroup(group)) {
				group.setParent(this);
				groups.add(group);
				return group;
			}
			
			return null;
		}
	}
	
	/**
	 * Finds the Group with the given ID among the first-level groups, then
	 * in the child groups, but does NOT remove it from the group tree.
	 */
	public Group findGroup(String groupId) {
		// Direct children are checked before any recursion, so a first-level match wins over a
		// deeper one. groupId must not be null.
		synchronized (lock) {
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group group = (Group)it.next();
				if (groupId.equals(group.getId()))
					return group;
			}
			
			// we failed to find a first-level group, so check child groups
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group found = ((Group)it.next()).findGroup(groupId);
				if (found != null)
					return found;
			}
			
			return null;
		}
	}
	
	/**
	 * Finds the Group with the given ID and visibility anywhere below this
	 * group and removes it from the group tree.
	 */
	public Group removeGroup(String groupId, boolean isPublicGroup) {
		synchronized (lock) {
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group found = (Group)it.next();
				// Both visibility and id must match, because a public and a private group may
				// share an id.
				if (found.isPublic() == isPublicGroup && groupId.equals(found.getId())) {
					// The method returns right after removing, so the iterator is never advanced
					// over the changed list.
					groups.remove(found);
					found.setParent(null);
					return found;
				}
				else {
					// recurse if we didn't find it yet
					found = found.removeGroup(groupId, isPublicGroup);
					if (found != null) {
						return found;
					}
				}
			}
			
			return null;
		}
	}

	public boolean containsGroup(Group group) {
		synchronized (lock) {
			return groups.contains(group);
		}
	}
	
	/** Finds the depth of the given Person with respect to this Group:
	 * 0 means the person is directly in this group, -1 means not found
	 */
	public int findPersonDepth(Person person) {
		return findPersonDepthFrom(0, person);
	}
	
	/**
	 * Children are searched depth-first, so a depth-2 hit in the first child returns before a
	 * depth-1 hit in a later child. A person in a grandchild gives startDepth + 2.
	 */
	public final int findPersonDepthFrom(int startDepth, Person person) {
		if (person != null) {
			synchronized (lock) {
				if (containsPerson(person))
					return startDepth;
				
				for (Iterator it = groups.iterator(); it.hasNext();) {
					// recurse and return result if person found
					int depth = ((Group)it.next()).findPersonDepthFrom(startDepth + 1, person);
					if (depth != -1)
						return depth;
				}
			}				
		}
		return -1;
	}
	
	/** Returns the online count; for a public group not yet imported, the server count */
	public int getOnlineCount() {
        synchronized (lock) {
            // Until a public group is imported, the count comes from the server, and it may still
            // be -1.
            if (!isPublic() || imported) {
                return countOnlinePersons();
            } else {
                SametimeSession session = SametimeSession.getCurrent();
                if (session != null && session.getChatService().getProtocolVersion() >= 2) {
                    requestImport();
                }
                return onlineCount;
            }
        }
	}
	
	/** Recursively counts the online friends in this group and all child groups */
	public final int countOnlinePersons() {
		synchronized (lock) {
			int count = 0;
			Person person;

			for (Iterator it = groups.iterator(); it.hasNext();)
				count += ((Group)it.next()).getOnlineCount();

			for (Iterator it = persons.iterator(); it.hasNext();) {
				person = (Person)it.next();
				// Presence 0 is treated as offline; any other value counts.
				if (person.getPresence() != 0)
					count++;
			}	  
			return count;
		}
	}
	
    /** Updates the persons, e.g. to clear photos when their group membership has changed */
    public void updateOnlinePersons() {
        synchronized (lock) {
            Person person;
            for (Iterator it = persons.iterator(); it.hasNext();) {
                person = (Person)it.next();
                // A group count of 1 means this is the person's only group.
                if (person.getGroupCount() == 1)
                    person.clearPhoto();
            }
        }
    }
    
    /** Updates the server/on-demand online member count */
	public boolean updateCounts(int totalCount, int onlineCount) {
		// totalCount is always stored, but the return value reports only a change in the online
		// count.
		this.totalCount = totalCount;
		if (this.onlineCount != onlineCount) {
			this.onlineCount = onlineCount;
			return true;
		} 
		return false;
	}
	
	public void requestImport() {
		if (isPublic()) {
			synchronized (lock) { // even though no loop, possible re-entrant here
				// Checked again under the lock so that only one request goes out until
				// markImported or a reset. With no session the flag is still set, so no request
				// follows until a reset.
				if (!imported && !importRequested) {
					importRequested = true;
					SametimeSession session = SametimeSession.getCurrent();
					if (session != null) {
						session.getChatService().requestGroupImport(id, false);
					}
				}
			}
		}
	}
	
	public void resetImportRequested() {
		// The flag is read without the lock; the log line is written only when it was set.
		if (importRequested) {
			AppLogger.fine("Group %s resetting ImportRequested",id);
			synchronized (lock) {
				importRequested = false;
			}
		}
	}
	
	public void resetImportRequestedRecursive() {
		resetImportRequested();
		// groups is iterated here without taking the lock.
		for (Iterator it = groups.iterator(); it.hasNext();) {
			((Group)it.next()).resetImportRequestedRecursive();
		}		
	}
	
	public void markImported() {
		synchronized (lock) {
			imported = true;
			importRequested = false;
		}
	}
	
	public boolean hasNonPublicGroup() {
		synchronized (lock) {
			for (Iterator it = groups.iterator(); it.hasNext();) {
				if (!((Group)it.next()).isPublic())
					return true;
			}
			return false;
		}
	}
	
	public void collectPublicGroups(List out_publicGroups, String groupId) {
		synchronized (lock) {
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group test = (Group)it.next();
				// Matches are collected at every depth, including public groups nested under
				// another match.
				if (test.isPublic() && groupId.equals(test.getId()))
					out_publicGroups.add(test);
				// recurse
				test.collectPublicGroups(out_publicGroups, groupId);
			}
		}
	}
	
	public void collectNonPublicGroups(List out_nonPublicGroups) {
		synchronized (lock) {
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Group test = (Group)it.next();
				if (!test.isPublic())
					out_nonPublicGroups.add(test);
				// recurse into new Groups and add theirs, if any
				test.collectNonPublicGroups(out_nonPublicGroups);
			}
		}
	}
	
	public Group[] getGroupArray() {
		synchronized (lock) {
			Group[] groupArray = new Group[groups.size()];
			return (Group[])groups.toArray(groupArray);
		}
	}
	
	public int compareByName(Group that) {
		if (that == this)
			return 0;
		else if (that == null) // this is non-null by definition
			return 1;
		
		String thisName = getName();
		String thatName = that.getName();
		// A null name sorts before any non-null name.
		return thisName == null ? (thatName == null ? 0 : -1) : (thatName == null ? 1 : thisName.compareToIgnoreCase(thatName));
	}

	public int compareTo(Object o) {
		// A Group always orders before any non-Group.
		return o instanceof Group ? compareByName((Group)o) : -1;
	}
	
	/** Returns the qualified name for the user interface */
	public String getQualifiedName() {
		// The separator is "::": a root named "Root" with child "A" gives "Root::A". An unnamed
		// root adds nothing.
		String parentName = parent != null ? parent.getQualifiedName() : "";
		if (!parentName.isEmpty()) {
			StringBuilder sb = new StringBuilder(128);
			return sb.append(parentName).append("::").append(name).toString();
		} else {
			return name == null ? "" : name;
		}
	}
	
	public Group getRoot() {
		return parent == null ? this : parent.getRoot();
	}
	
	/** Returns the prefix to use for the path */
	public String getPathPrefix() {
		// The root contributes no prefix, so the ids of first-level groups are their bare names.
		return parent == null ? "" : (getId() + "::");
	}
	
	public String toString() {
		String pubString = isPublic ? "Public" : "Private";
		StringBuilder sb = new StringBuilder(200);
		sb.append(pubString).append(" Group ").append(name).append(" [").append(id).append("], groups=").append(groups.size());
		sb.append(", persons=").append(persons.size());
		if (isPublic)
			sb.append(", onlineCount/Total=").append(onlineCount).append('/').append(totalCount).append(", isImported/Requested=").append(imported).append('/').append(importRequested);
		if (parent != null)
			sb.append(" parent=").append(parent.id);
		return sb.toString();
	}

	public boolean isPublic() {
		return isPublic;
	}
}
