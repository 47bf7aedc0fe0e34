/*
 * Holds the outcome of one request: command id, status, error code, a body and the caller's
 * object. The body is typed as Object, and the text and byte accessors pick it out by its runtime
 * type.
 */
package e.d.a.a.http;

public class HttpReturn
{
  public int command;
  public int status;
  public int error;
  public Object content;
  public Object userObject;
  
  public HttpReturn(int command, int status, int error, Object body, Object userObject) {
    this.command = command;
    this.status = status;
    this.error = error;
    
    content = body;
    
    this.userObject = userObject;
  }
  
  public int getCommand() {
    return command;
  }
  
  /**
   * Returns null when the body is a String or absent; getText works the same way for bodies that
   * are not Strings.
   */
  public byte[] getBytes() {
    return (content instanceof byte[]) ? (byte[])content : null;
  }
  
  public String getText() {
    return (content instanceof String) ? (String)content : null;
  }
  
  public int getError() {
    return error;
  }
  
  public int getStatus() {
    return status;
  }
  
  public Object getUserObject() {
    return userObject;
  }
  
  public boolean hasContent() {
    return content != null;
  }
  
  /**
   * Logs sizes rather than body content, and leaves out the error when it is 0; a 512-character
   * String body shows as "content: 512 chars".
   */
  public String toString() {
    StringBuilder buf = new StringBuilder(200);
    buf.append("HTTPReturn ");
    buf.append(ServiceCommands.describeCommand(command));
    buf.append(", status: ");
    buf.append(status);
    if (error != 0) {
      buf.append(", error: ");
      buf.append(error);
    }
    if (userObject != null) {
      buf.append(", userObj: ");
      buf.append(userObject);
    }
    if (content != null) {
      buf.append(", content: ");
      if ((content instanceof String)) {
        buf.append(getText().length());
        buf.append(" chars");
      } else if ((content instanceof byte[])) {
        buf.append(getBytes().length);
        buf.append(" bytes");
      } else {
        buf.append(content.getClass());
      }
    }
    return buf.toString();
  }
}
