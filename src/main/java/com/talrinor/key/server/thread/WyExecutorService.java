/*
 * Lazily creates one cached thread pool shared by all callers; the synchronized getter creates it
 * only once.
 */
package com.talrinor.key.server.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WyExecutorService {

    private static ExecutorService exec = null;

    private WyExecutorService() {
    }

    public static synchronized ExecutorService getExecutorService() {
        if (exec == null) {
            exec = Executors.newCachedThreadPool();
        }
        return exec;
    }

}
