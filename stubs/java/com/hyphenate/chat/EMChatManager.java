// Plain stand-in for Hyphenate's chat manager (see EMClient): sends texts to the relay and hands what the relay
// delivers to the registered message listeners, on the connection's thread as the SDK does on its own.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    /** Sends a chat room's text; the relay carries no other kind. */
    public void sendMessage(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
            client.send(EMClient.json("op", "send", "room", message.getTo(), "text", ((EMTextMessageBody) message.getBody()).getMessage()));
        }
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    void received(EMMessage message) {
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(Collections.singletonList(message));
        }
    }
}
