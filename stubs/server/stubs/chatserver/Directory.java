package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.chatserver.ChatServer.Account;
import stubs.chatserver.ChatServer.J;
import stubs.chatserver.ChatServer.Session;

/**
 * The directory and contact-list part of the replacement chat server (stand-in for the real one):
 * edits of a user's buddy list (add, rename and remove a contact; add, rename and remove a group),
 * answered as buddylist/* events to every session of that user; quick find over the accounts and
 * public groups; user details from the "info" lines of the accounts file
 * ("info|id|telephone|location|title|mail|company|photo file", the photo file lying next to the
 * accounts file); and the photos themselves.
 */
final class Directory {

    private final ChatServer server;
    private final Path dir;
    /** user id -> details (Telephone, Location, Title, MailAddress, Company, photo file) */
    private final Map<String, String[]> info = new HashMap<>();

    Directory(ChatServer server, Path accountsFile) throws IOException {
        this.server = server;
        this.dir = accountsFile.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|", -1);
            if (f[0].equals("info") && f.length == 8) {
                info.put(f[1], java.util.Arrays.copyOfRange(f, 2, 8));
            }
        }
    }

    /** Whether name is the user's id or the mail address in the user's details (a client may name a user by either). */
    boolean names(String userId, String name) {
        String[] d = info.get(userId);
        return userId.equals(name) || (d != null && !d[3].isEmpty() && d[3].equalsIgnoreCase(name));
    }

    /** Serves a directory request and returns true, or returns false when the path is not one of them. */
    boolean handle(HttpExchange ex, String method, String api, Map<String, String> p) throws IOException {
        if (!api.equals("buddylist/user") && !api.equals("buddylist/group") && !api.equals("quickfind")
                && !api.equals("userinfo") && !api.equals("userphoto")) {
            return false;
        }
        byte[] photo = null;
        J result;
        synchronized (server) {
            Session s = server.session(ex);
            if (s == null || s.ended) {
                result = ChatServer.error(11);
            } else if (api.equals("buddylist/group") && method.equals("GET")) {
                return false; // public group content: ChatServer
            } else if (api.equals("userphoto")) {
                String[] details = info.get(p.get("user"));
                if (details != null && !details[5].isEmpty() && Files.isReadable(dir.resolve(details[5]))) {
                    photo = Files.readAllBytes(dir.resolve(details[5]));
                }
                result = null;
            } else {
                result = route(s, method, api, p);
            }
        }
        if (api.equals("userphoto")) {
            reply(ex, photo != null ? 200 : 404, photo != null ? "image/png" : "text/plain",
                    photo != null ? photo : "no photo".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, "application/json", ChatServer.json(result).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private J route(Session s, String method, String api, Map<String, String> p) {
        Account me = s.user;
        switch (api) {
            case "buddylist/user": {
                String id = p.get("userId");
                if (!server.accounts.containsKey(id)) {
                    return ChatServer.error(7);
                }
                if (method.equals("PUT")) {
                    String name = p.get("newUserDisplayName");
                    toUser(me, "renameUser", "userId", id, "newUserDisplayName", name);
                    return ChatServer.ok();
                }
                List<String> group = me.groups.get(p.get("groupId"));
                if (group == null) {
                    return ChatServer.error(5);
                }
                if (method.equals("POST")) {
                    if (!group.contains(id)) {
                        group.add(id);
                    }
                    toUser(me, "addUser", "userId", id, "groupId", p.get("groupId"));
                    // a session that watches its buddy list gets the new contact's presence too
                    for (Session o : server.sessions.values()) {
                        if (!o.ended && o.user == me && !o.watched.isEmpty()) {
                            server.watch(o, new ArrayList<>(List.of(id)));
                        }
                    }
                } else if (method.equals("DELETE")) {
                    if (!group.remove(id)) {
                        return ChatServer.error(7);
                    }
                    toUser(me, "removeUser", "userId", id, "groupId", p.get("groupId"));
                } else {
                    return null;
                }
                return ChatServer.ok();
            }
            case "buddylist/group":
                return group(me, method, p);
            case "quickfind":
                return quickFind(s, p.getOrDefault("searchString", ""));
            case "userinfo": {
                Account a = server.accounts.get(p.get("user"));
                if (a == null) {
                    server.queue(s, ChatServer.event("user", "info").with("userId", p.get("user")).with("error", 7));
                    return ChatServer.ok();
                }
                J details = ChatServer.obj("Name", a.displayName, "MailAddress", a.id);
                String[] d = info.get(a.id);
                if (d != null) {
                    details.with("Telephone", d[0]).with("Location", d[1]).with("Title", d[2])
                            .with("MailAddress", d[3]).with("Company", d[4]);
                    if (!d[5].isEmpty()) {
                        details.with("PhotoURL", "/stwebapi/userphoto?user=" + a.id);
                    }
                }
                server.queue(s, ChatServer.event("user", "info").with("userId", a.id).with("error", 0).with("info", ChatServer.list(details)));
                return ChatServer.ok();
            }
            default:
                return null;
        }
    }

    /** Add (POST), remove (DELETE) and rename (PUT) a group; "a::b" is group b nested in a. */
    private J group(Account me, String method, Map<String, String> p) {
        if (method.equals("PUT")) {
            String from = p.get("oldGroupId"), to = p.get("newGroupId");
            if (!me.groups.containsKey(from)) {
                return ChatServer.error(5);
            }
            if (me.groups.containsKey(to)) {
                return ChatServer.error(10);
            }
            Map<String, List<String>> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> g : me.groups.entrySet()) {
                String id = g.getKey();
                renamed.put(id.equals(from) ? to : id.startsWith(from + "::") ? to + id.substring(from.length()) : id, g.getValue());
            }
            me.groups.clear();
            me.groups.putAll(renamed);
            toUser(me, "renameGroup", "oldGroupId", from, "newGroupId", to);
            return ChatServer.ok();
        }
        String id = p.get("groupId");
        boolean isPrivate = !"false".equals(p.get("isPrivate"));
        if (!isPrivate && !server.publicGroups.containsKey(id)) {
            return ChatServer.error(5);
        }
        if (method.equals("POST")) {
            int parent = id.lastIndexOf("::");
            int code = 200;
            if (isPrivate && me.groups.containsKey(id)) {
                code = 409;
            } else if (isPrivate && parent != -1 && !me.groups.containsKey(id.substring(0, parent))) {
                code = 404;
            } else if (isPrivate) {
                me.groups.put(id, new ArrayList<>());
            }
            toUser(me, "addGroup", "groupId", id, "returnCode", code, "isPrivate", isPrivate);
            return code == 200 ? ChatServer.ok() : ChatServer.error(code == 409 ? 10 : 5);
        }
        if (method.equals("DELETE")) {
            if (isPrivate) {
                if (me.groups.remove(id) == null) {
                    return ChatServer.error(5);
                }
                me.groups.keySet().removeIf(g -> g.startsWith(id + "::"));
            }
            toUser(me, "removeGroup", "groupId", id, "isPrivate", String.valueOf(isPrivate));
            return ChatServer.ok();
        }
        return null;
    }

    /** Persons whose id or name holds the text (any case), and public groups whose name holds it. */
    private J quickFind(Session s, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        List<Object> persons = new ArrayList<Object>();
        if (!t.isEmpty()) {
            for (Account a : server.accounts.values()) {
                if (a.id.toLowerCase(Locale.ROOT).contains(t) || a.displayName.toLowerCase(Locale.ROOT).contains(t)) {
                    persons.add(ChatServer.obj("contactId", a.id, "username", a.displayName));
                }
            }
        }
        List<Object> groups = new ArrayList<Object>();
        for (String g : server.publicGroups.keySet()) {
            if (!t.isEmpty() && g.toLowerCase(Locale.ROOT).contains(t)) {
                groups.add(ChatServer.obj("id", g, "displayName", g));
            }
        }
        server.queue(s, ChatServer.event("quickfind", "result").with("searchString", text)
                .with("result", ChatServer.obj("Groups", groups, "Persons", persons)));
        return ChatServer.ok();
    }

    /** One buddylist event to every live session of the user (each of the user's clients keeps its list). */
    private void toUser(Account user, String subcommand, Object... fields) {
        for (Session s : server.sessions.values()) {
            if (!s.ended && s.user == user) {
                J e = ChatServer.event("buddylist", subcommand);
                for (int i = 0; i < fields.length; i += 2) {
                    e.put((String) fields[i], fields[i + 1]);
                }
                server.queue(s, e);
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
