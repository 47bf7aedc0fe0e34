package host;

import java.nio.file.Paths;

import org.junit.rules.ExternalResource;

import stubs.chatserver.ChatServer;

/** The replacement chat server on a free port of 127.0.0.1, with the accounts of stubs/server/accounts.txt, for one test. */
public final class LocalServer extends ExternalResource {
  public ChatServer server;

  @Override
  protected void before() throws Throwable {
    server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
    server.start();
  }

  @Override
  protected void after() {
    server.stop();
  }

  /** One request of another user's plain HTTP client; a login answers with its session cookie. */
  public String request(String method, String path, String form, String cookie) throws java.io.IOException {
    return Sessions.request(server.getPort(), method, path, form, cookie);
  }

  /** Another user logged in through a plain HTTP client (password as in the accounts file): the session cookie. */
  public String connect(String user) throws java.io.IOException {
    return request("POST", "user/connect", "username=" + user + "&password=" + user + "-pw&loginMethod=byPassword", null);
  }

  /** Waits for the call the server rings that client with (its events read go into seen); gives the call's id. */
  public String awaitCall(String cookie, StringBuilder seen) throws InterruptedException {
    Launcher.awaitTicking("the call at the other user", () -> seen.append(poll(cookie)).indexOf("incomingCallAccepted") >= 0);
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"callId\":\"([^\"]+)\"").matcher(seen.substring(seen.indexOf("incomingCallAccepted")));
    org.junit.Assert.assertTrue(m.find());
    return m.group(1);
  }

  /** One long poll of that client: the events the server holds for its session. */
  public String poll(String cookie) {
    return Sessions.poll(server.getPort(), cookie);
  }
}
