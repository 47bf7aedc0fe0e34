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
 * Identity provider stand-in of the replacement chat server (a plain stand-in for a sign-in service):
 * only the pages and replies the client reads, computed from the request. When it is on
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
 * The cloud login's steps (the client reaches every host name through one proxy, so the names only
 * matter in the Host header): POST /eai/info/getUserInfo gives the domain of its own host (without
 * "apps."); POST /eai/info/getAuthEndpoint names this provider's form at its own host, authType=simpleForm
 * (authType=advancedForm with -Dchatserver.idp.advancedForm=true: the client shows the form in a web view
 * and keeps the cookies it sets); a right password at /idp/sso also sets the sign-in cookies PD-ID and
 * PD-H-SESSION-ID; POST /sps/idp/saml11/login with those cookies gives the SAMLResponse page (with the
 * TARGET it was sent); POST /stwebapi/user/connect with an issued SAMLResponse and no loginMethod sets the
 * cookie LtpaToken2, which then stands for the account at a login by token without a password.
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
    /** sign-in cookie (PD-ID, LtpaToken2) value -> account id */
    private final Map<String, String> cookies = new ConcurrentHashMap<>();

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
                reply(ex, form(user, "<p class=\"error\">{\"Fault\":{\"faultCode\":\"106\",\"faultString\":"
                        + "\"Authentication failed\",\"version\":\"1.0\"}}</p>"));
                return true;
            }
            String sid = UUID.randomUUID().toString();
            cookies.put(sid, a.id);
            ex.getResponseHeaders().add("Set-Cookie", "PD-ID=" + sid + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "PD-H-SESSION-ID=" + sid + "; Path=/");
            samlPage(ex, base, a.id, null);
            return true;
        }
        if (path.equals("/eai/info/getUserInfo")) {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            reply(ex, "{\"UserInfo\":{\"destinationDomains\":[\"" + host.replaceFirst("^apps\\.", "") + "\"]}}");
            return true;
        }
        if (path.equals("/eai/info/getAuthEndpoint")) {
            reply(ex, "{\"AuthEndpointInfo\":{\"url\":\"" + base + "/idp/sso?authType="
                    + (Boolean.getBoolean("chatserver.idp.advancedForm") ? "advancedForm" : "simpleForm") + "\"}}");
            return true;
        }
        if (path.equals("/sps/idp/saml11/login")) {
            String id = cookies.get(cookie(ex, "PD-ID"));
            if (id == null) {
                reply(ex, form("", ""));
            } else {
                samlPage(ex, base, id, p.get("TARGET"));
            }
            return true;
        }
        if (path.equals("/stwebapi/user/connect") && method.equals("POST") && p.containsKey("SAMLResponse") && !p.containsKey("loginMethod")) {
            String id = issued.get(p.get("SAMLResponse"));
            if (id == null) {
                reply(ex, "{\"Fault\":{\"faultCode\":\"106\",\"faultString\":\"Invalid token\",\"version\":\"1.0\"}}");
                return true;
            }
            String ltpa = UUID.randomUUID().toString();
            cookies.put(ltpa, id);
            ex.getResponseHeaders().add("Set-Cookie", "LtpaToken2=" + ltpa + "; Path=/");
            reply(ex, "{}");
            return true;
        }
        if (path.equals("/stwebapi/user/connect") && method.equals("POST") && "byToken".equals(p.get("loginMethod"))) {
            // The chat server itself knows passwords only: a token this provider issued stands for its account.
            String id = p.containsKey("password") ? issued.get(p.get("password")) : cookies.get(cookie(ex, "LtpaToken2"));
            ChatServer.Account a = id == null ? null : server.accounts.get(id);
            p.put("username", id == null ? "" : id);
            p.put("password", a == null ? "" : a.password);
            p.put("loginMethod", a == null ? "byToken" : "byPassword");
        }
        return false;
    }

    /** The page holding a fresh SAMLResponse for the account, whose form posts it to the chat server (with the TARGET asked for). */
    private void samlPage(HttpExchange ex, String base, String id, String target) throws IOException {
        String token = Base64.getEncoder().encodeToString(("<samlp:Response ID=\"_" + UUID.randomUUID()
                + "\"><saml:NameID>" + id + "</saml:NameID></samlp:Response>").getBytes(StandardCharsets.UTF_8));
        issued.put(token, id);
        reply(ex, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + base
                + "/stwebapi/user/connect\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + token + "\"/>"
                + "<input type=\"hidden\" name=\"RelayState\" value=\"" + base + "/stwebapi/user/connect\"/>"
                + (target == null ? "" : "<input type=\"hidden\" name=\"TARGET\" value=\"" + target.replace("\"", "&quot;") + "\"/>")
                + "</form></body></html>");
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(name + "=")) {
                    return c.trim().substring(name.length() + 1);
                }
            }
        }
        return "";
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
