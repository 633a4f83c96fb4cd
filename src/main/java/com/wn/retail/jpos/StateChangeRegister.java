package com.wn.retail.jpos;

import java.util.concurrent.TimeoutException;

/**
 * Signals a state change from one thread to another thread waiting for it in a time bound.
 */
public final class StateChangeRegister {

    private enum Is { Done };
    
    private final TransferRegister<Is> transferRegister = new TransferRegister<Is>();

    public void signal() {
        transferRegister.transfer(Is.Done);
    }
    
    /**
     * Consumes the signal. A signal sent before await is kept and returns at once, and several
     * signals sent before one await count as one.
     */
    public void await(final long timeout) throws TimeoutException {
        
        transferRegister.get(timeout);
    }
    
    /**
     * Returns after a signal or after the timeout, without telling the caller which happened.
     */
    public void awaitNotMoreThan(final long timeout) {
        
        try {
            await(timeout);
        }
        catch (TimeoutException te) {
            // ignore
        }
    }
}
