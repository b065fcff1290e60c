/*
 * Stand-in for Google Play services' cloud messaging client (GCM), which is not on this host.
 * register() makes a registration id of its own, new at each call (the caller keeps it, so it is
 * one per install); getMessageType() reads the "message_type" extra of a received intent, as GCM
 * sets it, and takes an intent without it for a data message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Never throws or contacts a server, unlike GCM's register.
        return UUID.randomUUID().toString();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
