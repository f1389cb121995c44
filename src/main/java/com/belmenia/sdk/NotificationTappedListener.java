/*
 * A single-method callback that is handed a Context and a tapped notification's extras Bundle.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

public interface NotificationTappedListener {
    void onNotificationTapped(Context context, Bundle extras);
}
