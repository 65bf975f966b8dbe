/*
 * Runs tasks on a shared pool of five threads. The pool is created on first use and created again
 * whenever it is found shut down, so callers need no setup step.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    volatile private static ExecutorService executor;

    public static void execute(Runnable task) {
        if(executor == null || executor.isShutdown()){
            synchronized (ExecutorService.class) {
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }
        executor.execute(task);
    }
}
