// Plain stand-in for Hyphenate's message body (see EMClient).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
