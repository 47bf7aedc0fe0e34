package text.bidi;

/**
 * The level a paragraph starts from: 0 LTR, 1 RTL; bit 2 set means the first strong character
 * decides, with the low bit as the fallback.
 */
public class BidiStateTable
{
    public final int initialLevel;

    public BidiStateTable(int initialLevel)
    {
        this.initialLevel = initialLevel;
    }

    public int getInitialLevel()
    {
        return initialLevel;
    }
}
