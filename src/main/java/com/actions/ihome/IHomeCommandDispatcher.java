package com.actions.ihome;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Queues IHomeCalls and runs at most maxRequests of them at once on a shared executor. With
 * maxRequests at 1, packets are processed strictly one after another in arrival order. enqueue,
 * finished and promoteCalls share the two deques under the instance lock.
 */
public class IHomeCommandDispatcher {

    private final Deque<IHomeCall> waitingCalls = new ArrayDeque<IHomeCall>();
    private final Deque<IHomeCall> runningCalls = new ArrayDeque<IHomeCall>();
    private int maxRequests = 1;
    private ExecutorService executorService;

    public synchronized ExecutorService executorService() {
        if (executorService == null) {
            // Creates a thread for a task when none is idle. The SynchronousQueue holds nothing,
            // and idle threads exit after 60 seconds.
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }
        return executorService;
    }

    synchronized void enqueue(IHomeCall call) {
        Log.d("IHomeCommandDispatcher", "enqueue() called with: call = [" + call + "]");
        if (runningCalls.size() < maxRequests) {
            runningCalls.add(call);
            executorService().execute(call);
        } else {
            waitingCalls.add(call);
        }
    }

    synchronized void finished(IHomeCall call) {
        // Each finished call must be one that this dispatcher started; otherwise an AssertionError
        // is thrown.
        if (!runningCalls.remove(call)) throw new AssertionError("AsyncCall wasn't running!");
        promoteCalls();
    }

    /**
     * Moves waiting calls in FIFO order until the running count reaches maxRequests. It is called
     * only from finished, under the lock.
     */
    private void promoteCalls() {
        if (runningCalls.size() >= maxRequests) return;
        if (waitingCalls.isEmpty()) return;

        for (Iterator<IHomeCall> i = waitingCalls.iterator(); i.hasNext(); ) {
            IHomeCall call = i.next();
            i.remove();
            runningCalls.add(call);
            executorService().execute(call);

            if (runningCalls.size() >= maxRequests) return;
        }
    }
}
