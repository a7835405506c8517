/*
 * Carries a numeric reason alongside the message so callers can pick what to show without parsing
 * text. Both the message-only and the cause-only constructors set the reason to 0, so only the
 * two-argument constructor can give any other reason.
 */
package com.htc.htctwitter.misc;

/**
 * An error in sending to or receiving from the Twitter service. The reason tells the callers what
 * to show: 1 connection failed, 2 rate limit exceeded, 3 location not found or recipient refused,
 * 4 reply too large, 5 unreadable reply, 501 the service's own error text; 0 for any other error.
 */
public class TwitterException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int reason;

    public TwitterException(String message) {
        this(message, 0);
    }

    public TwitterException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public TwitterException(Exception cause) {
        super(cause);
        this.reason = 0;
    }

    public int getReason() {
        return reason;
    }
}
