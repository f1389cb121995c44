/*
 * A single-method callback that is handed a Context and a received notification's Bundle.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

public interface NotificationReceivedListener {
    void onNotificationReceived(Context context, Bundle bundle);
}
