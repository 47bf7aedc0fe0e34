package app.listeners;

import java.util.Set;

/** 
 * GroupListener is used to allow listeners to be notified 
 * when persons or groups are added, removed or changed.
 */
public interface GroupListener {

	/** 
	 * CountListener allows a recipient to be notified when the
	 * overall Group count changes
	 */
	public static interface CountListener extends GroupListener {
		/** Called when the overall online count changes */
		public void onCountChanged(int onlineCount);
	}

	/** 
	 * PersonListener allows a recipient to be notified when a Person's
	 * data (e.g. photo, status) has been changed and they need to update
	 * their display based on that new data
	 */
	public static interface PersonListener extends GroupListener {
		/** Called when a Person has been added (i.e. first used), not necessarily
		 * added to a Group. */
		public void onPersonAdded(Person person);

		/** Called to indicate a group of Persons have been added all at once */
		public void onPersonsAdded(Set persons);
		
		/** Called when a Person has been removed (i.e. no longer used */
		public void onPersonRemoved(Person person);
		
		/** Called when a Person has changed status (e.g. online, busy) or
		 * an icon (i.e. photo), which requires a redraw of everything */
		public void onPersonChanged(Person person);
	}

	/** 
	 * GroupNodeListener allows a recipient to be notified when people
	 * or groups are added, removed or changed.
	 */
	public static interface GroupNodeListener extends GroupListener {
		/** Called when a Person is added, for the recipient group */
		public void onPersonAdded(Group groupAdding, Person personAdded);
		
		/** Called when a Person is removed, for the recipient group */
		public void onPersonRemoved(Group groupRemoving, Person personRemoved);
		
		/** Called when a Group is added into the recipient group */
		public void onGroupAdded(Group groupAdded);
		
		/** Called when a Group is removed, from the recipient group */
		public void onGroupRemoved(Group groupRemoved);

		/** Called to request expansion of a group node */
		public void onGroupExpanded(Group groupExpanded);

		/** Called when a group has changed */
		public void onGroupChanged(Group groupChanged);

		/** Called when a group has been reset */
		public void onGroupReset(Group groupReset);
	}
}
