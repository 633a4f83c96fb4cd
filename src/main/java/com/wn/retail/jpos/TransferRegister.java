/*
 * Holds one value passed from transfer to a waiting get, guarded by dataAccess; get takes the
 * value and clears the slot, so each value is received once, and a second transfer before get
 * replaces the first.
 */
package com.wn.retail.jpos;

import java.util.concurrent.TimeoutException;

/**
 * Supports transporting data from arbitrary threads and waiting for its availability in a time bound 
 */
public class TransferRegister<T> {
    
    private final Object dataAccess = new Object();
    private T data = null;
    
    public TransferRegister() { /* nothing to do */ }
    
    public T get(final long timeout) throws TimeoutException {
        final long startTime = System.currentTimeMillis();
        long remainingTimeout = timeout;
        synchronized(dataAccess) {
            try {
                // Remaining time is recomputed after every wake-up: with timeout 500 and a wake-up
                // at 200 ms without data, it waits 300 more; a timeout of zero or less never
                // waits.
                while (this.data == null && remainingTimeout > 0) {
                    this.dataAccess.wait(remainingTimeout);
                    final long elapsed = System.currentTimeMillis() - startTime;
                    remainingTimeout = timeout - elapsed;
                }
            }
            catch (InterruptedException ie) {
                // An interrupt ends waiting early and then reaches the null check below.
                Thread.currentThread().interrupt();
            }
            if (this.data == null) {
                throw new TimeoutException("time out exceeded, no data received with (ms)" + String.valueOf(timeout));
            }
            final T result = this.data;
            this.data = null;
            return result;
        }
    }
    
    public void transfer(final T data) {
        synchronized(this.dataAccess) {
            this.data = data;
            // All waiters wake, but only the first to reacquire the lock takes the value; the rest
            // keep waiting.
            this.dataAccess.notifyAll();
        }
    }
}
