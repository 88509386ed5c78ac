// Plain stand-in for Hyphenate's message (see EMClient): the relay carries the texts of chat rooms only.
package com.hyphenate.chat;

/**
 * Keeps only a chat type, recipient and text; unlike the SDK's message, it has no sender, id or
 * time.
 */
public class EMMessage {
    public enum Type {
        TXT
    }

    public enum ChatType {
        Chat, ChatRoom
    }

    private ChatType chatType;
    private final String to;
    private final EMTextMessageBody body;

    EMMessage(ChatType chatType, String to, String text) {
        this.chatType = chatType;
        this.to = to;
        this.body = new EMTextMessageBody(text);
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(ChatType.Chat, username, content);
    }

    public Type getType() {
        return Type.TXT;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getTo() {
        return to;
    }

    public EMMessageBody getBody() {
        return body;
    }
}
