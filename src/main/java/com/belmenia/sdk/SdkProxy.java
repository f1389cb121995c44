package com.belmenia.sdk;

import android.app.Activity;

/**
 * This class contains helper methods for testing.
 */
public class SdkProxy {

    /**
     * Show a test message as an in-app notification.
     *
     * @param activity activity to show notification in
     * @param testMessage message to show
     */
    public static void displayTestMessage(Activity activity, Message testMessage) {
        // A null message shows nothing, rather than an empty notification.
        if (null == testMessage) {
            return;
        }
        InAppNotification.Builder builder = new InAppNotification.Builder(activity);
        builder.setText(testMessage.getText())
                .setTitle(testMessage.getTitle())
                .setImageUrl(testMessage.getImageURL());

        InAppNotification notification = builder.build();
        notification.show();
    }

    /**
     * Stops the Carnival Engine.
     */
    public static void stopEngine() {
        Carnival.stopEngine();
    }

    /**
     * Allows setting an alternate Carnival host
     */
    public static void setEndpointUrl(String url) {
        // This replaces the base URL held by Global; it does not change requests that are already
        // built.
        Global.setBaseURL(url);
    }

}
