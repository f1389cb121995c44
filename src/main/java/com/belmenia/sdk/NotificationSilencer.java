package com.belmenia.sdk;

import android.content.Context;
import android.os.Bundle;

/**
 * Decides whether a received notification is posted.
 */
public interface NotificationSilencer {
    boolean isSilent(Context context, Bundle bundle);
}
