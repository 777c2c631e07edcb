/*
 * Gives out increasing request codes from one atomic counter shared by all threads. The first call
 * returns 1001, and the count restarts when the process does.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, each one new while the process lives.
 */
public final class RequestCodes {

    /**
     * Starts above the activity's own permission and settings codes.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * The next unused code.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
