package com.belmenia.sdk;

import java.util.concurrent.TimeUnit;

/**
 * Lets a test wait until the SDK's queue has run what earlier tests left in it.
 */
public final class SdkQueue {
    private SdkQueue() {
    }

    public static void drain() throws Exception {
        Carnival.getInstance().getExecutorQueue().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(30, TimeUnit.SECONDS);
    }
}
