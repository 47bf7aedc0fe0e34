/*
 * Single-method callback that is handed an HttpReturn.
 */
package e.d.a.a.http;

public abstract interface HttpResponseListener {
  public abstract void onResponse(HttpReturn paramHttpReturn);
}
