package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Identity provider stand-in of the replacement chat server (a plain stand-in for a sign-in service,
 * issue 13): only the pages and replies the client reads, computed from the request. When it is on
 * (setEnabled, or -Dchatserver.idp=true at start):
 * <ul>
 * <li>GET /stwebclient/utility.jsp names the provider in its script: {@code IDPUrl = "<this server>/idp/sso";}</li>
 * <li>GET /idp/sso: the sign-in form (UserName, Password).</li>
 * <li>POST /idp/sso: with an account's own user name and password, a page whose form posts a fresh
 * SAMLResponse (and RelayState) to /stwebapi/user/connect; else the form again with the fault of a
 * wrong password.</li>
 * <li>POST /stwebapi/user/connect with loginMethod=byToken: accepted only with a SAMLResponse this
 * provider issued (it stands for that account); any other token is refused like a wrong password.</li>
 * </ul>
 */
public final class IdentityProvider {

    private static final Map<ChatServer, IdentityProvider> BY_SERVER = new WeakHashMap<>();

    /** The provider of a server (made on first use). */
    public static synchronized IdentityProvider of(ChatServer server) {
        return BY_SERVER.computeIfAbsent(server, IdentityProvider::new);
    }

    private final ChatServer server;
    private volatile boolean enabled = Boolean.getBoolean("chatserver.idp");
    /** issued SAMLResponse -> account id */
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    private IdentityProvider(ChatServer server) {
        this.server = server;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Answers the provider's requests (true) or leaves the request to the chat server (false). */
    boolean handle(HttpExchange ex, String path, String method, Map<String, String> p) throws IOException {
        if (!enabled) {
            return false;
        }
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/stwebclient/utility.jsp")) {
            reply(ex, "<html><head><script type=\"text/javascript\">var IDPUrl = \"" + base + "/idp/sso\";</script></head>"
                    + "<body></body></html>");
            return true;
        }
        if (path.equals("/idp/sso")) {
            String user = p.getOrDefault("UserName", "");
            if (!method.equals("POST")) {
                reply(ex, form(user, ""));
                return true;
            }
            ChatServer.Account a = server.accounts.get(user);
            if (a == null || !a.password.equals(p.get("Password"))) {
                reply(ex, form(user, "<p class=\"error\">{\"Fault\":{\"faultCode\":\"101\",\"faultString\":"
                        + "\"Invalid user name or password\",\"version\":\"1.0\"}}</p>"));
                return true;
            }
            String token = Base64.getEncoder().encodeToString(("<samlp:Response ID=\"_" + UUID.randomUUID()
                    + "\"><saml:NameID>" + a.id + "</saml:NameID></samlp:Response>").getBytes(StandardCharsets.UTF_8));
            issued.put(token, a.id);
            reply(ex, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + base
                    + "/stwebapi/user/connect\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + token + "\"/>"
                    + "<input type=\"hidden\" name=\"RelayState\" value=\"" + base + "/stwebapi/user/connect\"/>"
                    + "</form></body></html>");
            return true;
        }
        if (path.equals("/stwebapi/user/connect") && method.equals("POST") && "byToken".equals(p.get("loginMethod"))) {
            // The chat server itself knows passwords only: a token this provider issued stands for its account.
            String id = issued.get(p.getOrDefault("password", ""));
            ChatServer.Account a = id == null ? null : server.accounts.get(id);
            p.put("username", id == null ? "" : id);
            p.put("password", a == null ? "" : a.password);
            p.put("loginMethod", a == null ? "byToken" : "byPassword");
        }
        return false;
    }

    private static String form(String user, String error) {
        return "<html><body>" + error + "<form method=\"post\" action=\"/idp/sso\">"
                + "<input type=\"text\" id=\"i0116\" name=\"UserName\" value=\"" + user.replace("\"", "&quot;") + "\"/>"
                + "<input type=\"password\" name=\"Password\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>";
    }

    private static void reply(HttpExchange ex, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
