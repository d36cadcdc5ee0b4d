// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services, served by no
// registry): a plain push service; a push reaches the app as the c2dm RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * A new registration id for the given sender ids.
     */
    public String register(String... senderIds) {
        // Ignores the sender ids and asks no server, unlike the real call.
        return "reg-" + UUID.randomUUID();
    }

    /**
     * The intent's "message_type" extra; a plain message when it has none.
     */
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo != null ? tipo : MESSAGE_TYPE_MESSAGE;
    }
}
