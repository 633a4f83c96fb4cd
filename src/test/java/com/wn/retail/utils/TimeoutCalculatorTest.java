/*
 * Checks that TimeoutCalculator splits a total wait in milliseconds into steps no longer than an
 * optional cap and reports when the total has run out.
 */
package com.wn.retail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeoutCalculatorTest {

    @Test
    public void nextTimeoutIsCappedByMaxWaitTime() {
        // 600000 ms in total with a 100 ms cap: the first step equals the cap, and time is not yet
        // up.
        final TimeoutCalculator capped = new TimeoutCalculator(600000, 100);
        assertEquals(100, capped.getNextTimeout());
        assertFalse(capped.isTimeout());

        final long uncapped = new TimeoutCalculator(600000).getNextTimeout();
        // Without a cap the step is bounded only by the total, so it exceeds 100.
        assertTrue(uncapped > 100 && uncapped <= 600000);
    }

    @Test
    public void onceTheTimeIsOverOneIsReturnedAndTimeoutIsSet() throws InterruptedException {
        final TimeoutCalculator calculator = new TimeoutCalculator(20, 5);
        while (!calculator.isTimeout()) {
            final long next = calculator.getNextTimeout();
            // Each step while time remains is between 1 and the 5 ms cap.
            assertTrue(next >= 1 && next <= 5);
            Thread.sleep(next);
        }
        // Once the 20 ms have passed, the step is 1 rather than zero or negative.
        assertEquals(1, calculator.getNextTimeout());
        assertTrue(calculator.isTimeout());
    }
}
