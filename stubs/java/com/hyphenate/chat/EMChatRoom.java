// Plain stand-in for Hyphenate's chat room (see EMClient): what a join hands its callback.
package com.hyphenate.chat;

public class EMChatRoom {
}
