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
}
