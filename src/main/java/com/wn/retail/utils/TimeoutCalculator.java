package com.wn.retail.utils;

/**
 * This class helps to calculate the timeout that is used for e.g. Object.wait(timeout) calls. 
 * The timeout calculator should be recreated if the system clock was modified.
 */
@Deprecated
public final class TimeoutCalculator {
    
    /**
     * This marker value is at most 0, so it sets isTimeout, and positiveTimeout turns it into 1.
     */
    private static final long TIMEOUT = -1;
    
    private final long stopTime;
    private final long maxWaitTime;
    
    /**
     * remaining time computed at the last call of getNextTimeout()
     */
    private long lastRemainingTime = 0; 
    
    /**
     * once isTimeout() returns true it also returns true for all future calls.
     */
    private boolean isTimeout = false;
    
    /**
     * @param timeout  the timeout in [ms]
     * @param maxWaitTime the repetition time in [ms]
     */
    public  TimeoutCalculator(long timeout, long maxWaitTime) {
        // A timeout of 0 or less is clamped to 1 ms, so stopTime is always later than now.
        stopTime = System.currentTimeMillis() + positiveTimeout(timeout);
        this.maxWaitTime = maxWaitTime;
        // Starting at the full timeout means the first check only fails if the clock moved
        // backwards.
        lastRemainingTime = positiveTimeout(timeout);
    }
    
    /**
     * Constructor with no repetition time. So the TimeoutCalculator calculates the exact timeout
     * @param timeout the timeout in [ms]
     */
    public  TimeoutCalculator(long timeout) {
        // Long.MAX_VALUE means the maxWaitTime cap never applies.
        this(timeout, Long.MAX_VALUE);
    }

    /**
     * @param timeout a timeout, may be <=0
     * @return a timeout that is always > 0
     */
    private static long positiveTimeout(long timeout) {
        if (timeout > 0) {
            return timeout; 
        } else {
            return 1;
        }
    }
    
    public boolean isTimeout() {
        return isTimeout;
    }
    
    /**
     * This methods returns the next timeout to use in a Object.wait(timeout) call. If time has gone 
     * or the clock was synchronized to a time in the past, isTimeout() becomes true and 1 is returned. 
     * @return the next timeout, always > 0
     */
    public long getNextTimeout() {
        
        long remainingTime = stopTime - System.currentTimeMillis();
        // Remaining time can only shrink. If it grows, the clock was set back, and that is treated
        // as a timeout.
        if ((remainingTime <= 0) || (remainingTime > lastRemainingTime)) {
            // time has gone or the clock was synchronized to a time in the past.
            remainingTime = TIMEOUT; 
        } else {
            // set the actual remaining time as the last remaining time.
            lastRemainingTime = remainingTime; 
            // the next wait time is the smallest value of the maxwaitTime or the remainingTime
            if (remainingTime > maxWaitTime) {
                // For example, timeout 5000 with maxWaitTime 1000 returns 1000 while more than
                // 1000 ms remain. A maxWaitTime of 0 or less reports a timeout on the first call.
                remainingTime = maxWaitTime;
            }            
        }
        
        if (remainingTime <= 0) {
            // This flag is never reset, so a timeout is permanent.
            isTimeout = true;
        }
        
        // The result is never 0, because Object.wait(0) waits indefinitely.
        return positiveTimeout(remainingTime);
    }
}
