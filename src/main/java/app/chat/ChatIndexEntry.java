/*
 * Holds an immutable pairing of an integer index with a name, exposed through two getters.
 */
package app.chat;

public class ChatIndexEntry
{
  public final int index;
  public final String name;

  public ChatIndexEntry(int index, String name)
  {
    this.index = index;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public int getIndex()
  {
    return index;
  }
}
