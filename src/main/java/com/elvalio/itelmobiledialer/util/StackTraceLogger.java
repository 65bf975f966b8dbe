/*
 * Logs the calling thread's stack, one frame per line below a dashed separator, as a single info
 * message, with the stack-capture frames themselves near the top.
 */
package com.elvalio.itelmobiledialer.util;

import app.logging.AppLogger;

public class StackTraceLogger {

    public static void logStackTrace() {
        StackTraceElement[] currentStack = Thread.currentThread().getStackTrace();

        StringBuilder sb = new StringBuilder();

        sb.append("------------------------------------------------").append("\n");
        for (int i = 0; i < currentStack.length; ++i) {
            sb.append(currentStack[i].toString()).append("\n");
        }

        AppLogger.log.info(sb.toString());
    }
}
