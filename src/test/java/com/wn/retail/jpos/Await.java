/*
 * Polls a condition every 5 ms. It fails the test after 20 seconds or when the waiting thread is
 * interrupted.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Waits for a condition that another thread brings about, with a generous deadline.
 */
final class Await {

    private Await() { }

    static void until(String what, BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("gave up waiting until " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the caller's thread still
                // shows that it was interrupted.
                Thread.currentThread().interrupt();
                fail("interrupted while waiting until " + what);
            }
        }
    }
}
