package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for the push host's message: only its data map, which the app reads.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    public RemoteMessage(Map<String, String> data) { this.data = data; }
    public Map<String, String> getData() { return data; }
}
