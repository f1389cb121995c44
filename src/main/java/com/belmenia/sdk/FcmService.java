package com.belmenia.sdk;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

//overrides basic service class for firebase cloud messaging
public final class FcmService extends com.google.firebase.messaging.FirebaseMessagingService {

    // onMessageReceived is called when a push is received
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every received message is passed on to Carnival unfiltered.
        Carnival.handleNotification(remoteMessage);
    }

    // onNewToken is called when the firebase token is refreshed
    @Override
    public void onNewToken(String token) {
        // Each refreshed FCM token is handed to Carnival to store and send.
        Carnival.setDeviceToken(token);
    }
}
