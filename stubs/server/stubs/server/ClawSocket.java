package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;

/**
 * Stand-in for the claw machine's control socket (started by {@link Backend#start()}): answers
 * "querry" with idle, "coin" with ready, "claw" with claw, then gotToy when {@link Backend#gotToy}, then idle.
 */
public class ClawSocket extends WebSocketServer {

    private ClawSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    static void begin(int port) {
        ClawSocket s = new ClawSocket(port);
        s.start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Backend.requests.add(new Backend.Call("ws:" + handshake.getResourceDescriptor(), new java.util.LinkedHashMap<String, java.util.List<String>>()));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Backend.requests.add(new Backend.Call("ws:" + message, new java.util.LinkedHashMap<String, java.util.List<String>>()));
        switch (message) {
            case "querry":
                conn.send("{\"s\":\"idle\"}");
                break;
            case "coin":
                conn.send("{\"s\":\"ready\"}");
                break;
            case "claw":
                conn.send("{\"s\":\"claw\"}");
                if (Backend.gotToy) conn.send("{\"s\":\"gotToy\"}");
                conn.send("{\"s\":\"idle\"}");
                break;
            default: // forward / backward / left / right / stop move the claw; nothing to answer
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
