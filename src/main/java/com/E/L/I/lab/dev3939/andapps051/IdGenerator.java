/*
 * One process-wide counter: each next() returns the previous value plus one, starting at 1, and
 * the atomic increment keeps the values distinct across threads.
 */
package com.E.L.I.lab.dev3939.andapps051;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so no two PendingIntents of the app share one.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
