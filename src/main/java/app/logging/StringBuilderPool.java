package app.logging;

/**
 * This is a pool for String Builder objects that we use for logging
 */
public class StringBuilderPool {

	/**
	 * Stack of free objects; the most recently recycled one is at
	 * {@link #freeObjectIndex}
	 */
	public StringBuilder[] freeObjects;

	/**
	 * The index of the most recently recycled free object, -1 when none is free
	 */
	public int freeObjectIndex;

	/**
	 * Max length of stored StringBuilder object
	 */
	public static final int MAX_OBJECT_SIZE = 5000;

	/**
	 * The maximum index of the free objects; builders recycled beyond it are not
	 * kept
	 */
	public final int MAX_FREE_OBJECT_INDEX;

	/**
	 * Creates a pool of {@link StringBuilder}'s
	 * 
	 * @param maxFreeObjects
	 *            The max number of StringBuilder objects to keep free
	 */
	public StringBuilderPool(int maxFreeObjects) {
		// -1 means the stack of free builders is empty.
		freeObjectIndex = -1;
		freeObjects = new StringBuilder[maxFreeObjects];
		MAX_FREE_OBJECT_INDEX = maxFreeObjects - 1;
	}

	/**
	 * Gets a {@link StringBuilder} that's either new or a previously used
	 * StringBuilder that was returned to this pool, see
	 * {@link #recycle(StringBuilder)}
	 * 
	 * @return a {@link StringBuilder}
	 */
	public synchronized StringBuilder obtain() {
		StringBuilder freeObject;
		// When the pool is empty a new builder is made. Nothing limits how many builders are out
		// at once.
		if (freeObjectIndex == -1) {
			freeObject = new StringBuilder();
		} else {
			freeObject = freeObjects[freeObjectIndex];
			freeObjectIndex--;
		}
		return freeObject;
	}

	/**
	 * "Recycles" the supplied StringBuilder by resetting its length to 0 characters
	 * and keeping it for reuse if the pool is not full.
	 * 
	 * @param stringBuilder
	 *            A StringBuilder to be reused. Assumed to be no longer used by the
	 *            caller to this method.
	 */
	public synchronized void recycle(StringBuilder stringBuilder) {
		if (stringBuilder != null) {
			// The builder is cleared before it is stored, so obtain always returns an empty
			// builder.
			stringBuilder.setLength(0);
			// With 100 slots the indices run 0 to 99. Once the pool is full, a recycled builder is
			// not kept.
			if (freeObjectIndex < MAX_FREE_OBJECT_INDEX) {
				freeObjects[++freeObjectIndex] = stringBuilder;
				// After setLength(0), trimToSize shrinks the buffer. Only builders that grew past
				// 5000 characters are trimmed; smaller ones keep their buffer for reuse.
				if (stringBuilder.capacity() > MAX_OBJECT_SIZE) { //max object size would allocate lot of memory
					stringBuilder.trimToSize();					  //that cant be released by GC
				}
			}
		}
	}
}
