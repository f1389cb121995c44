package com.belmenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric's notification manager, answering a channel lookup by null as the platform does:
 * a null id names the default channel, which an app targeting O or later does not have.
 */
@Implements(NotificationManager.class)
public class PlatformNotificationManager extends ShadowNotificationManager {

    @Implementation
    protected NotificationChannel getNotificationChannel(String channelId) {
        return super.getNotificationChannel(channelId == null ? NotificationChannel.DEFAULT_CHANNEL_ID : channelId);
    }
}
