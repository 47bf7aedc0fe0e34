package text.bidi;

import java.util.Arrays;

/**
 * The offsets, in ascending order and each once, before which a rule wants a direction mark.
 */
public class RunState
{
    public int[] offsets = new int[8];
    public int count = 0;

    public void add(int offset)
    {
        int index = Arrays.binarySearch(offsets, 0, count, offset);

        if (index >= 0)
            return;

        index = -index - 1;

        if (count == offsets.length)
            offsets = Arrays.copyOf(offsets, count * 2);

        System.arraycopy(offsets, index, offsets, index + 1, count - index);
        offsets[index] = offset;
        count++;
    }

    public int getCount()
    {
        return count;
    }

    public int getOffset(int index)
    {
        return offsets[index];
    }
}
