package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.EMError;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat server behind Hyphenate's client (Easemob's cloud), started by {@link Backend#start()}:
 * the relay that stubs/java/com/hyphenate/chat/EMClient speaks to. A member logs in with the memberID and
 * password that getUserInfo hands the app (others are refused), joins and leaves chat rooms, and a text sent
 * to a chat room reaches every other member who joined it. One JSON object a frame, "op" naming it.
 */
public class ChatRelay extends WebSocketServer {

    private final Map<WebSocket, String> members = new HashMap<>();
    private final Map<String, Set<WebSocket>> rooms = new HashMap<>();

    private ChatRelay(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    static void begin(int port) {
        new ChatRelay(port).start();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject in = new JsonParser().parse(message).getAsJsonObject();
        String op = in.get("op").getAsString();
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) params.put(e.getKey(), java.util.Collections.singletonList(e.getValue().getAsString()));
        Backend.requests.add(new Backend.Call("chat:" + op, params));
        String room = in.has("room") ? in.get("room").getAsString() : null;
        JsonObject out = new JsonObject();
        out.addProperty("op", op);
        if (op.equals("login")) {
            boolean ok = known(in.get("user").getAsString(), in.get("password").getAsString());
            if (ok) members.put(conn, in.get("user").getAsString());
            answer(conn, out, ok, EMError.USER_AUTHENTICATION_FAILED, "用户名或密码错误");
        } else if (!members.containsKey(conn)) {
            answer(conn, out, false, EMError.USER_NOT_LOGIN, "未登录");
        } else if (op.equals("join")) {
            rooms.computeIfAbsent(room, r -> new HashSet<WebSocket>()).add(conn);
            out.addProperty("room", room);
            answer(conn, out, true, 0, null);
        } else if (op.equals("leave") && rooms.containsKey(room)) {
            rooms.get(room).remove(conn);
        } else if (op.equals("send") && rooms.containsKey(room) && rooms.get(room).contains(conn)) {
            out.addProperty("op", "message");
            out.addProperty("from", members.get(conn));
            out.addProperty("room", room);
            out.add("text", in.get("text"));
            for (WebSocket other : rooms.get(room)) if (other != conn && other.isOpen()) other.send(out.toString());
        }
    }

    /** A member is a user of the stand-in with that memberID and (non-empty) password. */
    private static boolean known(String memberId, String password) {
        synchronized (Backend.class) {
            for (JsonElement e : Backend.data.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("memberID").getAsString().equals(memberId) && !password.isEmpty() && u.get("password").getAsString().equals(password)) return true;
            }
        }
        return false;
    }

    private static void answer(WebSocket conn, JsonObject out, boolean ok, int code, String error) {
        out.addProperty("ok", ok);
        if (!ok) {
            out.addProperty("code", code);
            out.addProperty("error", error);
        }
        conn.send(out.toString());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // "chat:close" for a connection that never signed in, "chat:close:<member>" for a member's
        Backend.requests.add(new Backend.Call("chat:close" + (members.containsKey(conn) ? ":" + members.get(conn) : ""), new LinkedHashMap<String, List<String>>()));
        members.remove(conn);
        for (Set<WebSocket> r : rooms.values()) r.remove(conn);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
