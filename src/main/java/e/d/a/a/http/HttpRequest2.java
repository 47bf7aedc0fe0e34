/*
 * Describes one HTTP request: its method, path, command id, headers and a caller object, with a
 * priority taken from ServiceCommands.getPriority when it is built. Requests order by that
 * priority, so in a PriorityBlockingQueue, which hands out the least element first, smaller
 * priority values come out first.
 */
package e.d.a.a.http;

import java.util.List;

public class HttpRequest2 implements Comparable
{
  public enum HttpMethod
  {
    GET,  POST,  PUT,  DELETE;
    
    private HttpMethod() {}
  }
  
  public HttpMethod method;
  public String path;
  public int command;
  public int priority;
  public List headers;
  public Object userObject;
  
  public HttpRequest2(HttpMethod method, String path, int command, List headers, Object obj)
  {
    this.method = method;
    this.path = path;
    this.command = command;
    this.headers = headers;
    userObject = obj;
    // Computed once here; later changes to command do not update it.
    priority = ServiceCommands.getPriority(command);
  }
  
  public int comparePriority(HttpRequest2 request) {
    return priority > request.priority ? 1 : priority < request.priority ? -1 : 0;
  }
  
  public HttpMethod getMethod()
  {
    return method;
  }
  
  /**
   * Any object that is not an HttpRequest2 makes this request compare as smaller.
   */
  public int compareTo(Object obj) {
    return (obj instanceof HttpRequest2) ? comparePriority((HttpRequest2)obj) : -1;
  }
  
  public List getHeaders() {
    return headers;
  }
  
  public int getPriority() {
    return priority;
  }
  
  public String getPath() {
    return path;
  }
  
  public Object getUserObject() {
    return userObject;
  }
  
  /**
   * Example: priority 6, GET and command 22 give "HttpRequest6 GET CHAT_SENDIM_CMD[22]", with no
   * space after the prefix.
   */
  public String toString()
  {
    StringBuilder buf = new StringBuilder(100);
    buf.append("HttpRequest");
    buf.append(priority);
    buf.append(' ');
    buf.append(method);
    buf.append(' ');
    buf.append(ServiceCommands.describeCommand(command));
    
    if (userObject != null) {
      buf.append(" - ");
      buf.append(userObject);
    }
    
    return buf.toString();
  }
  
  public int getCommand() {
    return command;
  }
}
