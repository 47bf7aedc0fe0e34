/*
 * Wraps a file path with a priority file name and a group folder name that drive its ordering.
 * compareTo checks the priority name on either side first, then whether both files sit in a folder
 * named groupName, then whether they share a parent folder. Otherwise it treats the files as
 * equal.
 */
package app.device;

import java.io.File;

/**
 * File whose compareTo sorts the priority name first and files of the
 * named group by name.
 */
public class PriorityFile extends File {
	public PriorityFile(File file, String priorityName, String groupName) {
		super(file.getPath());
		this.priorityName = priorityName;
		this.groupName = groupName;
	}

	/**
	 * With priorityName "a", a file named a gives -100 and the other side gives 100. Two files in
	 * the same folder outside the group order by reversed path, so z comes before y. A null
	 * priorityName makes every pair equal.
	 */
	@Override
	public int compareTo(File other) {
		if (other == null) {
			throw new ClassCastException();
		}

		if (priorityName == null) {
			return 0;
		}

		if (getName().compareTo(priorityName) == 0) {
			return PRIORITY_FIRST;
		}
		else if (other.getName().compareTo(priorityName) == 0) {
			return PRIORITY_LAST;
		}
		else if (other.getParentFile().getName().compareTo(groupName) == 0 && this.getParentFile().getName().compareTo(groupName) == 0){
			return getName().compareToIgnoreCase(other.getName());
		}else if(other.getParent().compareTo(getParent()) == 0) {
			return -super.compareTo(other);
		}
		return 0;
	}

	public final String priorityName;
	public final String groupName;
	public final static int PRIORITY_LAST = 100;
	public final static int PRIORITY_FIRST = -100;
}
