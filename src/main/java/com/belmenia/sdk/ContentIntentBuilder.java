package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

/**
 * Builds the PendingIntent a tapped notification sends.
 */
public interface ContentIntentBuilder {
    PendingIntent build(Context context, Bundle bundle);
}
