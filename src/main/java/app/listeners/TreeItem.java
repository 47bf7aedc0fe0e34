package app.listeners;

/**
 * TreeItems are the members of a Group and may be either Persons or Groups
 */
public abstract class TreeItem implements Comparable {
	/**
	 * Subclasses must supply compareTo; Group orders by name, ignoring case.
	 */
	public String id;
	public String name;
	
	public TreeItem() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
