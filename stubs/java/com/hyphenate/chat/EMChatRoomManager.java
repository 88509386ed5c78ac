// Plain stand-in for Hyphenate's chat-room manager (see EMClient): joins and leaves chat rooms on the relay.
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins rooms over the relay and answers each join through its callback; unlike the SDK, a join
 * without a session fails at once on the caller's thread.
 */
public class EMChatRoomManager {
    private final EMClient client;
    private final Map<String, EMValueCallBack<EMChatRoom>> joining = new ConcurrentHashMap<>();

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callback) {
        joining.put(String.valueOf(roomId), callback);
        if (!client.send(EMClient.json("op", "join", "room", roomId))) {
            joining.remove(String.valueOf(roomId));
            callback.onError(EMError.USER_NOT_LOGIN, "not logged in");
        }
    }

    public void leaveChatRoom(String roomId) {
        client.send(EMClient.json("op", "leave", "room", roomId));
    }

    /** The relay's answer to a join. */
    void joined(JSONObject answer) {
        EMValueCallBack<EMChatRoom> callback = joining.remove(answer.optString("room"));
        if (callback == null) {
            return;
        }
        if (answer.optBoolean("ok")) {
            callback.onSuccess(new EMChatRoom());
        } else {
            callback.onError(answer.optInt("code"), answer.optString("error"));
        }
    }
}
