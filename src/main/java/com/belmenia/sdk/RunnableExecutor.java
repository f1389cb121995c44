package com.belmenia.sdk;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The queue the SDK's requests run on.
 */
interface RunnableExecutor {
    Future submit(Runnable task);

    ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
}
