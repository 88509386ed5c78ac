// Plain stand-in for Hyphenate's chat client (com.hyphenate.chat.EMClient, io.hyphenate:hyphenate-chat 3.9.2):
// the served SDK needs Android native libraries and Easemob's cloud. It speaks to the chat relay of the backend
// stand-in (stubs/server, host chat.example) over one WebSocket: login, join and leave a chat room, send a text
// to it, and hand the texts of the others to the message listeners. A new login replaces the old session. The
// interfaces (EMCallBack, EMValueCallBack, EMMessageListener, EMError) come from the served package.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

public class EMClient {
    private static final URI RELAY = URI.create("ws://chat.example:8082/");
    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager(this);
    private volatile WebSocketClient connection;
    private volatile boolean loggedIn;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    public void login(final String userName, final String password, final EMCallBack callback) {
        if (connection != null) {
            connection.close();
        }
        loggedIn = false;
        connection = new WebSocketClient(RELAY) {
            private boolean answered;

            @Override
            public void onOpen(ServerHandshake handshake) {
                send(json("op", "login", "user", userName, "password", password).toString());
            }

            @Override
            public void onMessage(String text) {
                if (connection != this) {
                    return;
                }
                try {
                    JSONObject o = new JSONObject(text);
                    if ("login".equals(o.getString("op"))) {
                        answered = true;
                        loggedIn = o.getBoolean("ok");
                        if (loggedIn) {
                            callback.onSuccess();
                        } else {
                            callback.onError(o.getInt("code"), o.getString("error"));
                            close();
                        }
                    } else if ("join".equals(o.getString("op"))) {
                        chatRoomManager.joined(o);
                    } else if ("message".equals(o.getString("op"))) {
                        chatManager.received(new EMMessage(EMMessage.ChatType.ChatRoom, o.getString("room"), o.getString("text")));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!answered && connection == this) {
                    answered = true;
                    callback.onError(EMError.SERVER_NOT_REACHABLE, "server not reachable: " + reason);
                }
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        connection.connect();
    }

    /** A request of the relay's protocol: names and values, in turn. */
    static JSONObject json(String... namesAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                o.put(namesAndValues[i], namesAndValues[i + 1]);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends one request to the relay when logged in; false when there is no session. */
    boolean send(JSONObject request) {
        WebSocketClient c = connection;
        if (!loggedIn || c == null || !c.isOpen()) {
            return false;
        }
        c.send(request.toString());
        return true;
    }
}
