package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase's received push message: a sender and its data; the host (a run or a test) makes one. */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
