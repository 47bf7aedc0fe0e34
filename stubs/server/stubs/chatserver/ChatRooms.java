package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.chatserver.ChatServer.Account;
import stubs.chatserver.ChatServer.J;
import stubs.chatserver.ChatServer.Session;

/**
 * The chat part of the replacement chat server (stand-in for the real one): one-to-one chat (open, send,
 * typing, close, images), offline messages kept for a logged-out user and delivered at the next login,
 * group chats in places (invite, join, decline, leave, topic, messages, group images, typing),
 * announcements, and the history of the messages it delivered; with persistent chat on (ChatServer.persistentChat),
 * the conversation map (convomap) computed from that history. Requests come through ChatServer.route,
 * which holds the server's lock; events go to the receivers' event queues as the client's long poll reads them.
 */
final class ChatRooms {

    /** One group chat. */
    static final class Place {
        final String id;
        String topic;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();

        Place(String id, String topic) {
            this.id = id;
            this.topic = topic;
        }
    }

    private final ChatServer server;
    private final Map<String, Place> places = new LinkedHashMap<>();
    /** user id -> messages waiting for the user's next login */
    private final Map<String, List<J>> offline = new HashMap<>();
    /** uploaded group images: name -> base64 data */
    private final Map<String, String> images = new HashMap<>();
    /** history key ("a|b" for two users in order, or a place id) -> delivered messages */
    private final Map<String, List<J>> history = new HashMap<>();
    /** "user key" (user id, space, history key) -> sequence number up to which the user read, or removed, the conversation */
    private final Map<String, Long> read = new HashMap<>(), removed = new HashMap<>();
    private long sequence;

    ChatRooms(ChatServer server) {
        this.server = server;
    }

    /** The reply to a chat request, or null when the path is not a chat path. */
    J route(HttpExchange ex, String method, String api, Map<String, String> p, Session s) {
        switch (api) {
            case "chat":
                return chat(method, p, s);
            case "offlinemessages":
                if (method.equals("POST")) {
                    String to = p.get("userId");
                    J msg = ChatServer.event("chat", "msgReceived").with("userId", s.user.id)
                            .with("displayName", s.user.displayName).with("text", p.get("msg"))
                            .with("isofflinemessage", true).with("msgReceivedTime", System.currentTimeMillis());
                    record(pairKey(s.user.id, to), s.user.id, p.get("msg"));
                    if (!sendToUser(to, msg)) {
                        offline.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
                    }
                }
                return ChatServer.ok();
            case "chat/nway":
                return nway(method, p, s);
            case "image":
                // 45: a group image is stored and its name handed back as an image/upload event
                String name = "img" + (++sequence);
                images.put(name, p.getOrDefault("data", ""));
                server.queue(s, ChatServer.event("image", "upload").with("status", "complete")
                        .with("image", name).with("requestId", p.get("requestId")));
                return ChatServer.ok();
            case "user/alerts":
                if (method.equals("POST")) {
                    for (String to : ids(p.get("receivers"))) {
                        sendToUser(to, ChatServer.event("announcement", "received").with("message", p.get("message"))
                                .with("senderId", s.user.id).with("displayName", s.user.displayName)
                                .with("isResponseAllowed", "true".equals(p.get("isAllowed"))));
                    }
                }
                return ChatServer.ok();
            case "history":
                return history(p, s);
            case "convomap":
                return server.persistentChat ? convomap(method, p, s) : null;
            default:
                return null;
        }
    }

    /** Delivers the messages kept for a user while logged out to the new session. */
    void onLogin(Session s) {
        List<J> waiting = offline.remove(s.user.id);
        if (waiting != null) {
            for (J msg : waiting) {
                server.queue(s, msg);
            }
        }
    }

    private J chat(String method, Map<String, String> p, Session s) {
        String to = p.get("userId");
        if (to == null || !server.accounts.containsKey(to)) {
            return ChatServer.error(7);
        }
        J from = new J().with("userId", s.user.id).with("displayName", s.user.displayName);
        if (method.equals("POST") && p.containsKey("msg")) {
            // 22: a message
            record(pairKey(s.user.id, to), s.user.id, p.get("msg"));
            sendToUser(to, ChatServer.event("chat", "msgReceived").with("userId", s.user.id)
                    .with("displayName", s.user.displayName).with("text", p.get("msg"))
                    .with("msgReceivedTime", System.currentTimeMillis()));
        } else if (method.equals("POST") && p.containsKey("image")) {
            // 42: the image data of a mixed-content message
            sendToUser(to, ChatServer.event("chat", "msgReceived").with("userId", s.user.id)
                    .with("displayName", s.user.displayName).with("image", ChatServer.list(p.get("image")))
                    .with("msgReceivedTime", System.currentTimeMillis()));
        } else if (method.equals("POST")) {
            // 21: open; the opener learns about the other side
            Account other = server.accounts.get(to);
            server.queue(s, ChatServer.event("chat", "open").with("userId", other.id)
                    .with("displayName", other.displayName).with("imageTransfer", true));
        } else if (method.equals("PUT") && p.containsKey("typing")) {
            // 23
            sendToUser(to, ChatServer.event("chat", "isTyping").with("userId", s.user.id)
                    .with("isTyping", "true".equals(p.get("typing"))));
        } else if (method.equals("DELETE")) {
            // 24
            sendToUser(to, ChatServer.event("chat", "close").with("userId", s.user.id));
        }
        // PUT without typing: 44 / 41 / 43, the steps around an image, need no event
        return ChatServer.ok();
    }

    private J nway(String method, Map<String, String> p, Session s) {
        String me = s.user.id;
        Place place = places.get(p.get("placeid"));
        if (method.equals("POST") && p.containsKey("inviteList")) {
            // 25: invite into a new place (from a 1:1 chat with userId) or into an existing one
            if (place == null) {
                place = new Place("place" + (++sequence), p.get("topic"));
                places.put(place.id, place);
                place.members.add(me);
                server.queue(s, entered(place, s.user));
            }
            List<String> invitees = ids(p.get("inviteList"));
            if (p.containsKey("userId")) {
                invitees.add(0, p.get("userId"));
            }
            for (String id : invitees) {
                if (!place.members.contains(id) && server.accounts.containsKey(id)) {
                    place.invited.add(id);
                    sendToUser(id, placeEvent(place, "invitation").with("userId", me)
                            .with("displayName", s.user.displayName).with("topic", place.topic).with("autoJoin", false));
                }
            }
            return ChatServer.ok();
        }
        if (place == null) {
            return ChatServer.error(5);
        }
        if (method.equals("POST") && p.containsKey("msg")) {
            // 28
            record(place.id, me, p.get("msg"));
            sendToMembers(place, me, placeEvent(place, "msgReceived").with("userId", me)
                    .with("displayName", s.user.displayName).with("text", p.get("msg"))
                    .with("msgReceivedTime", System.currentTimeMillis()));
        } else if (method.equals("POST") && p.containsKey("image")) {
            // 46: an image uploaded before with 45
            sendToMembers(place, me, placeEvent(place, "msgReceived").with("userId", me)
                    .with("displayName", s.user.displayName).with("image", ChatServer.list(images.getOrDefault(p.get("image"), "")))
                    .with("msgReceivedTime", System.currentTimeMillis()));
        } else if (method.equals("POST")) {
            // 26: join (or set the topic); everyone sees the user enter, the user sees who is there
            if (p.get("topic") != null && !place.members.contains(me) && place.members.isEmpty()) {
                place.topic = p.get("topic");
            }
            place.invited.remove(me);
            if (place.members.add(me)) {
                for (String id : place.members) {
                    if (!id.equals(me)) {
                        server.queue(s, entered(place, server.accounts.get(id)));
                    }
                }
            }
            sendToMembers(place, null, entered(place, s.user));
        } else if (method.equals("PUT") && p.containsKey("typing")) {
            // 23
            sendToMembers(place, me, placeEvent(place, "isTyping").with("userId", me)
                    .with("isTyping", "true".equals(p.get("typing"))));
        } else if (method.equals("DELETE")) {
            // 27: a member leaves, an invited user declines
            if (place.members.remove(me)) {
                sendToMembers(place, null, placeEvent(place, "userLeft").with("userId", me)
                        .with("displayName", s.user.displayName));
            } else if (place.invited.remove(me)) {
                sendToMembers(place, null, placeEvent(place, "declined").with("userId", me));
            }
        }
        return ChatServer.ok();
    }

    /** 98: the delivered messages of a 1:1 chat (userId) or a place (plcId), newest window first. */
    private J history(Map<String, String> p, Session s) {
        String other = p.get("userId");
        String placeId = p.get("plcId");
        String key = other != null ? pairKey(s.user.id, other) : placeId;
        long from = parse(p.get("timeFrom"), Long.MIN_VALUE);
        long to = parse(p.get("timeTo"), Long.MAX_VALUE);
        List<Object> messages = new ArrayList<>();
        long earliest = Long.MAX_VALUE;
        for (J m : history.getOrDefault(key, new ArrayList<>())) {
            long t = (Long) m.get("timestamp");
            if (t > from && t < to) {
                messages.add(m);
                earliest = Math.min(earliest, t);
            }
        }
        String backward = messages.isEmpty() ? "" : String.valueOf(earliest);
        J event = other != null
                ? ChatServer.event("chatHistory", "twoWayChatHistory").with("userId", other)
                : ChatServer.event("chatHistory", "nwayChatHistory").with("plcId", placeId);
        server.queue(s, event.with("timeStamp_backward", backward).with("messages", messages));
        return ChatServer.ok();
    }

    /**
     * Persistent chat: 93 init (GET) and 95 delete (DELETE) keep nothing; 94 (PUT) queues the caller's conversations
     * as convomap/updates; 96 markRead and 97 removeConvo (POST, convoId) mark the conversation read up to its last
     * message, and 97 also removed (until a newer message), sent to the user's sessions as convomap/removed.
     */
    private J convomap(String method, Map<String, String> p, Session s) {
        String me = s.user.id;
        if (method.equals("PUT")) {
            List<Object> updates = new ArrayList<>();
            for (String key : history.keySet()) {
                J entry = convo(key, me);
                if (entry != null) {
                    updates.add(entry);
                }
            }
            server.queue(s, ChatServer.event("convomap", "updates").with("updates", updates));
        } else if (method.equals("POST") && p.get("convoId") != null) {
            String key = places.containsKey(p.get("convoId")) ? p.get("convoId") : pairKey(me, p.get("convoId"));
            List<J> messages = history.getOrDefault(key, new ArrayList<>());
            long last = messages.isEmpty() ? 0 : (Long) messages.get(messages.size() - 1).get("PersitentSequenceNumber");
            read.put(me + " " + key, last);
            if ("removeConvo".equals(p.get("action"))) {
                removed.put(me + " " + key, last);
                sendToUser(me, ChatServer.event("convomap", "removed").with("removed", ChatServer.list(p.get("convoId"))));
            }
        }
        return ChatServer.ok();
    }

    /** The user's convomap entry of a conversation (its last message, the user's unread count), or null when the user is not in it or removed it. */
    private J convo(String key, String user) {
        Place place = places.get(key);
        String[] pair = key.split("\\|");
        List<J> messages = history.get(key);
        J last = messages.get(messages.size() - 1);
        long seq = (Long) last.get("PersitentSequenceNumber");
        if ((place != null ? !place.members.contains(user) : !pair[0].equals(user) && !pair[1].equals(user))
                || seq <= removed.getOrDefault(user + " " + key, 0L)) {
            return null;
        }
        int unread = 0;
        for (J m : messages) {
            unread += (Long) m.get("PersitentSequenceNumber") > read.getOrDefault(user + " " + key, 0L) && !user.equals(m.get("partneruniqueid")) ? 1 : 0;
        }
        String with = place != null ? key : pair[0].equals(user) ? pair[1] : pair[0];
        return new J().with("with", with).with("uid", last.get("partneruniqueid"))
                .with("name", server.accounts.get(place != null ? (String) last.get("partneruniqueid") : with).displayName)
                .with("unrd", unread).with("seqn", seq).with("type", place != null ? "NWAY_TEXT" : "P2P_TEXT")
                .with("time", last.get("timestamp")).with("msg", last.get("text"));
    }

    private void record(String key, String senderId, String text) {
        history.computeIfAbsent(key, k -> new ArrayList<>()).add(new J().with("partneruniqueid", senderId)
                .with("text", text).with("timestamp", System.currentTimeMillis())
                .with("PersitentSequenceNumber", ++sequence));
        if (server.persistentChat) {
            // the other members get the conversation's new state
            for (String id : places.containsKey(key) ? places.get(key).members : ids(key)) {
                if (!id.equals(senderId)) {
                    sendToUser(id, ChatServer.event("convomap", "updates").with("updates", ChatServer.list(convo(key, id))));
                }
            }
        }
    }

    private J entered(Place place, Account who) {
        return placeEvent(place, "userEntered").with("userId", who.id).with("displayName", who.displayName)
                .with("topic", place.topic);
    }

    private static J placeEvent(Place place, String subcommand) {
        return ChatServer.event("nway", subcommand).with("placeid", place.id);
    }

    /** Queues the event to every live session of the user; false when the user has none. */
    private boolean sendToUser(String userId, J event) {
        boolean sent = false;
        for (Session s : server.sessions.values()) {
            if (!s.ended && s.user.id.equals(userId)) {
                server.queue(s, event);
                sent = true;
            }
        }
        return sent;
    }

    private void sendToMembers(Place place, String except, J event) {
        for (Iterator<String> it = place.members.iterator(); it.hasNext(); ) {
            String id = it.next();
            if (!id.equals(except)) {
                sendToUser(id, event);
            }
        }
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static List<String> ids(String csv) {
        List<String> ids = new ArrayList<>();
        if (csv != null) {
            for (String id : csv.split("[,|;]")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static long parse(String value, long otherwise) {
        try {
            return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
