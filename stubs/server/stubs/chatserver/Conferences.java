package stubs.chatserver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.chatserver.ChatServer.Account;
import stubs.chatserver.ChatServer.J;
import stubs.chatserver.ChatServer.Session;

/**
 * The conference (audio/video call) part of the replacement chat server (a stand-in, with the server;
 * shared protocol notes, section 8). It keeps its own call state: calls by conference name, each with its
 * participants (joined users, the softphone address each gave), the users invited and not yet answered,
 * and the participants' properties (muted, paused, video silenced). A participant may be named by user id or by
 * mail address (the app's AV login is the user's mail address). Requests are answered with
 * {"error":0}; what they change reaches the clients as conference/* events on their event queues.
 *
 * Media: when a started call has a participant whose softphone has not been dialled yet, the server
 * dials it through the media-engine stand-in (host.engine.ShadowMfwsdk.dial, reached by reflection, so
 * only when the server runs in the same JVM as the app under Robolectric); a participant left alone
 * in a call has its leg hung up (ShadowMfwsdk.hangUp). Served only: click-to-call and answering an
 * invitation; calls to phone numbers (GET call) are answered with error 4 (failed).
 */
final class Conferences {

    static final String SERVICE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
    private static final Map<ChatServer, Conferences> BY_SERVER = new WeakHashMap<>();

    /** The conference part of a server (made on first use). */
    static synchronized Conferences of(ChatServer server) {
        return BY_SERVER.computeIfAbsent(server, Conferences::new);
    }

    /** One call (a conference). */
    static final class Call {
        final String id;
        String mediaFlag = "1";
        boolean started;
        /** joined user id -> softphone SIP user ("" until given) */
        final Map<String, String> participants = new LinkedHashMap<>();
        final Set<String> dialled = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
        /** user id -> property id -> value */
        final Map<String, Map<String, String>> properties = new LinkedHashMap<>();

        Call(String id) {
            this.id = id;
        }
    }

    private final ChatServer server;
    final Map<String, Call> calls = new LinkedHashMap<>();
    /** user id -> the capabilities its client last published (user/capability) */
    final Map<String, String> capabilities = new LinkedHashMap<>();

    private Conferences(ChatServer server) {
        this.server = server;
    }

    /** conference*, call*, user/capability; called by ChatServer.route with the server locked. */
    J route(String method, String api, Map<String, String> p, Session s) {
        String me = s.user.id;
        if (api.equals("user/capability")) {
            capabilities.put(me, p.get("props"));
            server.setStatus(me, s.user.status, s.user.statusMessage); // watchers see the new capabilities
            return ChatServer.ok();
        }
        if (api.equals("call/devices")) {
            ChatServer.J ev = ChatServer.event("call", "GETdevices").with("value", "[]");
            server.queue(s, ev);
            return ChatServer.ok();
        }
        if (api.startsWith("call")) {
            return ChatServer.error(4); // no telephone network behind this server
        }
        if (api.equals("conference") && method.equals("GET")) {
            if ("true".equals(p.get("registerim"))) {
                return ChatServer.ok();
            }
            if ("getProperties".equals(p.get("svcpid"))) {
                List<Object> props = ChatServer.list(prop("av.sipPRServerHost", "127.0.0.1"),
                        prop("av.sipPRServerPort", "5060"), prop("av.sipPRServerTransportProtocol", "TCP"));
                server.queue(s, ChatServer.event("conference", "providerProperties")
                        .with("providerProperties", ChatServer.list(ChatServer.obj(SERVICE, props))));
            } else {
                server.queue(s, ChatServer.event("conference", "providerList").with("providerIDs",
                        ChatServer.list(ChatServer.obj("svcId", SERVICE, "svcName", "Conference"))));
            }
            return ChatServer.ok();
        }
        if (api.equals("conference") && method.equals("POST")) {
            // 1406 join with a softphone, 1408/1420 start (start=true)
            Call call = call(p.get("confname"));
            String user = p.getOrDefault("userid", me);
            if (p.containsKey("props")) {
                Matcher m = Pattern.compile("\"mediaflag\"\\s*:\\s*\"?(\\d)").matcher(p.get("props"));
                if (m.find()) {
                    call.mediaFlag = m.group(1);
                }
            }
            join(call, user);
            call.participants.put(user, sipUser(p.get("sipuri")));
            if ("true".equals(p.get("start")) && !call.started) {
                call.started = true;
                toParticipants(call, ChatServer.event("conference", "callStarted").with("callId", call.id));
            } else {
                dial(call);
            }
            return ChatServer.ok();
        }
        if (api.equals("conference") && method.equals("PUT")) {
            // mute all
            Call call = calls.get(p.get("callid"));
            if (call != null) {
                boolean mute = !p.getOrDefault("propval", "").endsWith("UnMuted");
                toParticipants(call, ChatServer.event("conference", mute ? "callMuted" : "callUnmuted").with("callId", call.id));
            }
            return ChatServer.ok();
        }
        if (api.equals("conference") && method.equals("DELETE")) {
            Call call = calls.get(p.get("confname"));
            if (call != null) {
                leave(call, self(call, s));
            }
            return ChatServer.ok();
        }
        if (!api.equals("conference/user")) {
            return null;
        }
        String op = p.getOrDefault("prop", "");
        Call call = op.equals("join") || op.equals("dial") ? call(p.get("confname")) : calls.get(p.get("callid"));
        if (call == null) {
            server.queue(s, ChatServer.event("conference", "participantServiceError").with("errcode", "")
                    .with("errsev", "error").with("errmsg", "no such call"));
            return ChatServer.ok();
        }
        switch (op) {
            case "join":
                join(call, p.getOrDefault("userid", me));
                return ChatServer.ok();
            case "dial":
                join(call, p.getOrDefault("userid", me));
                call.participants.put(p.getOrDefault("userid", me), sipUser(p.get("sipuri")));
                dial(call);
                return ChatServer.ok();
            case "invite":
                if ("null".equals(p.get("response"))) {
                    for (String id : ids(p.get("userids"))) {
                        if (server.accounts.containsKey(id) && !call.participants.containsKey(id)) {
                            call.invited.add(id);
                            toUser(id, ChatServer.event("conference", "incomingCallAccepted").with("callId", call.id)
                                    .with("modId", me).with("partName", s.user.displayName)
                                    .with("mediaFlag", Integer.parseInt(call.mediaFlag)).with("timestamp", System.currentTimeMillis()));
                        }
                    }
                    dial(call); // the inviter's own leg
                } else if (call.invited.remove(me)) {
                    String r = p.get("response");
                    int code = "accept".equals(r) ? 1 : "reject".equals(r) ? 0 : 2;
                    toParticipants(call, ChatServer.event("conference", "callInviteResponse").with("callId", call.id)
                            .with("partId", me).with("inviteResponse", code));
                }
                return ChatServer.ok();
            case "hangup":
                for (String id : ids(p.get("userids"))) {
                    leave(call, id);
                }
                return ChatServer.ok();
            case "setprop":
                for (String id : ids(p.get("userids"))) {
                    if (call.participants.containsKey(id)) {
                        setProperty(call, id, p.get("propid"), p.getOrDefault("propval", ""));
                    }
                }
                return ChatServer.ok();
            default:
                return null;
        }
    }

    /** "true" when the user's client last published the capability (audioVideo, voiceChat) as true. */
    String capability(String user, String name) {
        String props = capabilities.get(user);
        return String.valueOf(props != null && props.replace(" ", "").contains("\"" + name + "\":\"true\""));
    }

    private Call call(String id) {
        return calls.computeIfAbsent(id, Call::new);
    }

    private void join(Call call, String user) {
        if (!call.participants.containsKey(user)) {
            call.participants.put(user, ""); // an invitee may join before its answer arrives: it stays invited until then
            toParticipants(call, ChatServer.event("conference", "participantAdded").with("callId", call.id)
                    .with("partId", user).with("partName", name(user)).with("isExternal", false));
        }
    }

    /** A participant leaves; a call left with fewer than two participants ends. */
    private void leave(Call call, String user) {
        if (call.participants.remove(user) == null) {
            return;
        }
        boolean ownLeg = call.dialled.remove(user);
        call.properties.remove(user);
        toParticipants(call, ChatServer.event("conference", "participantDisconnected").with("callId", call.id)
                .with("partId", user).with("partName", name(user)));
        if (call.participants.size() < 2) {
            J ended = ChatServer.event("conference", "callTerminated").with("callId", call.id);
            toParticipants(call, ended);
            for (String id : call.invited) {
                if (!call.participants.containsKey(id)) {
                    toUser(id, ended);
                }
            }
            if (ownLeg || !call.dialled.isEmpty()) {
                engine("hangUp", new Class<?>[] {String.class}, call.id);
            }
            calls.remove(call.id);
        }
    }

    private void setProperty(Call call, String user, String propId, String value) {
        call.properties.computeIfAbsent(user, k -> new LinkedHashMap<>()).put(propId, value);
        String sub;
        if (propId.endsWith(".Muted")) {
            sub = value.endsWith("UnMuted") ? "participantUnmuted" : "participantMuted";
        } else if (propId.endsWith(".Pause")) {
            sub = value.endsWith("Resumed") ? "participantResumed" : "participantPaused";
        } else {
            sub = "participantPropertyChange";
        }
        toParticipants(call, ChatServer.event("conference", sub).with("callId", call.id).with("partId", user)
                .with("partName", name(user)).with("propName", propId).with("propVal", value));
    }

    /** Dials the softphone of each participant of a started call that gave one and has no leg yet. */
    private void dial(Call call) {
        if (!call.started) {
            return;
        }
        for (Map.Entry<String, String> e : call.participants.entrySet()) {
            String user = e.getKey();
            if (e.getValue().isEmpty() || call.dialled.contains(user)) {
                continue;
            }
            String caller = null;
            for (String other : call.participants.keySet()) {
                if (!other.equals(user)) {
                    caller = other;
                    break;
                }
            }
            Object handle = engine("dial", new Class<?>[] {String.class, String.class, String.class, int.class},
                    e.getValue(), call.id, caller != null ? caller : user, "3".equals(call.mediaFlag) ? 0 : 1);
            if (handle instanceof Integer && (Integer) handle >= 0) {
                call.dialled.add(user);
                toParticipants(call, ChatServer.event("conference", "participantConnected").with("callId", call.id)
                        .with("partId", user).with("partName", name(user)).with("isExternal", false));
            } else {
                toUser(user, ChatServer.event("conference", "participantDisconnected").with("callId", call.id)
                        .with("partId", user).with("partName", name(user)).with("errsev", "error")
                        .with("errmsg", "SIP MESSAGE 404 softphone not registered"));
            }
        }
    }

    /** Calls a static method of the media-engine stand-in, if it is loaded in this JVM (else null). */
    private static Object engine(String method, Class<?>[] types, Object... args) {
        try {
            Method m = Class.forName("host.engine.ShadowMfwsdk").getMethod(method, types);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The user part of "sip[s]:user@host:port;..." ("" when none). */
    private static String sipUser(String uri) {
        if (uri == null || uri.indexOf('@') < 0) {
            return "";
        }
        String u = uri.substring(0, uri.indexOf('@'));
        return u.substring(u.indexOf(':') + 1);
    }

    private String name(String user) {
        for (Account a : server.accounts.values()) {
            if (server.directory.names(a.id, user)) {
                return a.displayName;
            }
        }
        return user;
    }

    private static J prop(String id, String value) {
        return ChatServer.obj("propId", id, "propVal", value);
    }

    private static List<String> ids(String csv) {
        List<String> ids = new ArrayList<>();
        if (csv != null) {
            for (String id : csv.split(",")) {
                if (!id.trim().isEmpty() && !id.trim().equals("none")) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private void toParticipants(Call call, J event) {
        for (String id : call.participants.keySet()) {
            toUser(id, event);
        }
    }

    /** The name under which the session's user takes part in the call (its id, or the mail address it joined with). */
    private String self(Call call, Session s) {
        for (String id : call.participants.keySet()) {
            if (server.directory.names(s.user.id, id)) {
                return id;
            }
        }
        return s.user.id;
    }

    private void toUser(String userId, J event) {
        for (Session s : server.sessions.values()) {
            if (!s.ended && server.directory.names(s.user.id, userId)) {
                server.queue(s, event);
            }
        }
    }
}
