package stubs.chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import stubs.chatserver.ChatServer.J;
import stubs.chatserver.ChatServer.Session;

/**
 * Push mode of the replacement chat server (a stand-in, with the server; shared protocol notes,
 * section 6). POST user/connect/state/&lt;device token&gt; puts the caller's session in push mode: its long
 * poll ends, the events that arrive from then on are held in the session's queue (the client reads
 * them when it polls again), and for each chat message or announcement among them a notice is handed
 * to the push service for the device token. DELETE user/connect/state/&lt;token&gt; leaves push mode; the
 * client then re-attaches with a new nonce (POST RTCServlet/&lt;sid&gt;/user) and polls. A session that
 * the server ends while in push mode gets a logout notice.
 *
 * The push service is whatever the runner or test sets with {@link #setDelivery}: it gets the device
 * token and the message fields ("from", "google.message_id", "sametime.notification").
 */
public final class PushMode {

    private static final Map<ChatServer, PushMode> BY_SERVER = new WeakHashMap<>();

    /** The push part of a server (made on first use). */
    public static synchronized PushMode of(ChatServer server) {
        return BY_SERVER.computeIfAbsent(server, PushMode::new);
    }

    private final ChatServer server;
    /** session in push mode -> its device token */
    private final Map<Session, String> tokens = new LinkedHashMap<>();
    /** session in push mode -> how many of its queued events have been looked at */
    private final Map<Session, Integer> seen = new LinkedHashMap<>();
    private volatile BiConsumer<String, Map<String, String>> delivery;
    private Thread watcher;
    private int messageIds;

    private PushMode(ChatServer server) {
        this.server = server;
    }

    /** Sets the push service: it is handed (device token, message fields) for each notice. */
    public void setDelivery(BiConsumer<String, Map<String, String>> delivery) {
        this.delivery = delivery;
    }

    /** Whether the user has a session in push mode. */
    public boolean inPushMode(String userId) {
        synchronized (server) {
            for (Session s : tokens.keySet()) {
                if (s.user.id.equals(userId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** user/connect/state/&lt;token&gt; (71 start, 72 stop); called by ChatServer.route with the server locked. */
    J route(String method, String api, Map<String, String> p, Session s) {
        String token = api.substring("user/connect/state/".length());
        if (method.equals("POST")) {
            if (token.isEmpty() || token.equals("null")) {
                return ChatServer.error(1); // no device token: the client stays connected and polls
            }
            tokens.put(s, token);
            seen.put(s, s.events.size());
            if (p.containsKey("status")) {
                server.setStatus(s.user.id, Integer.parseInt(p.get("status")), p.getOrDefault("statusMessage", ""));
            }
            s.pollStopped = true; // the waiting poll returns now; no poll is expected until the stop
            server.notifyAll();
            startWatcher();
            return ChatServer.ok();
        }
        if (method.equals("DELETE")) {
            tokens.remove(s);
            seen.remove(s);
            s.pollStopped = false;
            return ChatServer.ok();
        }
        return null;
    }

    private void startWatcher() {
        if (watcher == null) {
            watcher = new Thread(this::watch, "push-mode");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /** Waits for new events of sessions in push mode and hands their notices to the push service. */
    private void watch() {
        while (true) {
            List<String[]> notices = new ArrayList<>();
            synchronized (server) {
                try {
                    server.wait(1000);
                } catch (InterruptedException e) {
                    return;
                }
                for (Session s : new ArrayList<>(tokens.keySet())) {
                    String token = tokens.get(s);
                    if (s.ended) {
                        notices.add(new String[] {token, notice("logout.forced", null, null, s)});
                        tokens.remove(s);
                        seen.remove(s);
                        continue;
                    }
                    int from = Math.min(seen.get(s), s.events.size());
                    for (Map<String, Object> e : s.events.subList(from, s.events.size())) {
                        Map<?, ?> value = (Map<?, ?>) e.get("value");
                        List<?> action = (List<?>) value.get("action");
                        String type = action.equals(ChatServer.list("chat", "msgReceived")) ? "chat.message"
                                : action.equals(ChatServer.list("announcement", "received")) ? "announcement" : null;
                        if (type != null) {
                            notices.add(new String[] {token, notice(type, (String) value.get(type.equals("announcement") ? "senderId" : "userId"), (String) value.get("displayName"), s)});
                        }
                    }
                    seen.put(s, s.events.size());
                }
            }
            BiConsumer<String, Map<String, String>> device = delivery;
            for (String[] n : notices) {
                if (device != null) {
                    Map<String, String> message = new LinkedHashMap<>();
                    message.put("from", "chatserver");
                    message.put("google.message_id", String.valueOf(++messageIds));
                    message.put("sametime.notification", n[1]);
                    device.accept(n[0], message);
                }
            }
        }
    }

    private static String notice(String type, String sourceId, String sourceName, Session s) {
        J n = ChatServer.obj("type", type, "sid", s.id);
        if (sourceId != null) {
            n.with("source.id", sourceId).with("source.name", sourceName != null ? sourceName : sourceId);
        }
        return ChatServer.json(n);
    }
}
