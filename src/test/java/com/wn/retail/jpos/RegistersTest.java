/*
 * Checks that a TransferRegister passes one value from another thread to a single get, and that a
 * StateChangeRegister passes one signal to a single await.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class RegistersTest {

    @Test
    public void valueFromAnotherThreadIsReceivedOnce() throws Exception {
        final TransferRegister<String> register = new TransferRegister<String>();
        new Thread(() -> register.transfer("value")).start();

        assertEquals("value", register.get(20000));
        // The first get already took the value, so a second 50 ms wait must end in
        // TimeoutException.
        assertThrows(TimeoutException.class, () -> register.get(50));
    }

    @Test
    public void signalFromAnotherThreadIsReceivedOnce() throws Exception {
        final StateChangeRegister register = new StateChangeRegister();
        new Thread(register::signal).start();

        register.await(20000);
        assertThrows(TimeoutException.class, () -> register.await(50));
        // With no signal pending, awaitNotMoreThan is expected to return quietly after 50 ms
        // instead of throwing.
        register.awaitNotMoreThan(50);
    }
}
