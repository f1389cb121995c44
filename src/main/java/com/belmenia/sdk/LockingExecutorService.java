package com.belmenia.sdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * We want to execute all of our requests using a single thread but be able to schedule multiple
 * delayed requests. A single ScheduledExecutorService with a single thread is sufficient for this,
 * so wrap it here.
 */
class LockingExecutorService extends ScheduledThreadPoolExecutor implements RunnableExecutor {

    /**
     * IDs of threads currently running a listener. A submit from any of these threads is refused
     * rather than queued.
     */
    private Set<Long> lockedThreads = Collections.synchronizedSet(new HashSet<Long>());

    public LockingExecutorService() {
        // Corepush only needs to support making sequential requests so only use one thread.
        super(1);
    }

    /**
     * A refused task gets null instead of a Future. A RequestRunnable with a handler receives
     * onFailure with code -1; other refused tasks are dropped silently.
     */
    @Override
    public Future submit(Runnable task) {
        if (!lockedThreads.contains(Thread.currentThread().getId())) {
            return super.submit(task);
        } else {
            if (task instanceof RequestRunnable) {
                RequestRunnable requestRunnable = (RequestRunnable)task;

                RequestRunnable.ResponseHandler handler = requestRunnable.getResponseHandler();
                if (handler != null) {
                    handler.onFailure(-1, new Error("Carnival Requests cannot be made while executing a listener."));
                }
            }
        }
        return null;
    }

    public synchronized void lockThread(long threadId) {
        lockedThreads.add(threadId);
    }

    public synchronized boolean unlockThread(long threadId) {
        return lockedThreads.remove(threadId);
    }

    public synchronized void unlockAllThreads() {
        lockedThreads.clear();
    }
}
