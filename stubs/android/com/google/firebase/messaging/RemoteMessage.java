package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's push message, which is not served here: only its data payload. */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    /** A message whose data payload is the bundle's string entries. */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, reserved keys stay in data.
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
