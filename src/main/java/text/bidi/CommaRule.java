/*
 * A BidiRule built by passing "," as its only constructor argument.
 */
package text.bidi;

public class CommaRule extends BidiRule
{
    public CommaRule()
    {
        super(",");
    }
}
