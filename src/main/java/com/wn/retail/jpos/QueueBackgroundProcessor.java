package com.wn.retail.jpos;

import com.wn.retail.jpos.IProcessorManagableQueue.IElementAddedObserver;

/**
 * {@code QueueBackgroundProcessor} processes asynchronously queued elements of an {@link IProcessorManagableQueue}. 
 * 
 * <p>Concept is that an application task puts elements to be processed into a queue administrated by an
 * {@link IProcessorManagableQueue}. The {@link QueueBackgroundProcessor} will process these elements
 * asynchronously in an internal thread allowing to return to the application task.
 * 
 */
public final class QueueBackgroundProcessor {
    
    /**
     * The monitor of this queue object carries all worker wait/notify traffic, and isIdle also
     * locks it. It is separate from any lock the queue uses internally.
     */
    private final IProcessorManagableQueue queue;
    
    private final IQueueElementProcessor queueElementProcessor;
    
    private final Thread workerThread;
    
    private final String name;
    
    /**
     * Interface of a specialised Queue Element Processor which can be controlled by a {@link QueueBackgroundProcessor}.
     */
    public static interface IQueueElementProcessor {
        
        /**
         * Selector used to dequeue matching elements; if null, the next element of the queue is dequeued.
         */
        IElementSelector elementSelector();
        
        /**
         * @see #modifyDequeuedElement(Object)
         */
        boolean ignoreDequeuedElement(Object queueElement);
        
        /**
         * Modifies the dequeued element before it is passed to the processor.
         * No modifications are executed if the result of calling {@link #ignoreDequeuedElement(Object)} is true.
         * 
         * <p>This manipulation method allows for generic filtering of queued elements
         * for derived IQueueElementProcessors.
         *
         * @see #ignoreDequeuedElement(Object)
         */
        Object modifyDequeuedElement(Object queueElement);
        
        /**
         * Processes the dequeued element.
         * No processing happens if the result of calling {@link #ignoreDequeuedElement(Object)} is true.
         * 
         * <p>This operation will be called in the internal thread loop of the {@link QueueBackgroundProcessor}.
         * 
         * @param queueElement The queued element to process
         */
        void processDequeuedElement(Object queueElement);
        
        /**
         * Exception handling for exceptions caused on processing amoung {@link #processDequeuedElement(Object)} calls.
         * 
         * <p>This operation is called from within the worker thread if an exception is thrown when executing
         * {@link #ignoreDequeuedElement(Object)}, {@link #modifyDequeuedElement(Object)} or {@link #processDequeuedElement(Object)}
         * <p>This operation will be called in the internal thread loop of the {@link QueueBackgroundProcessor}.
         * 
         * @param exception The exception that happened during the queue processing of the element
         * @param queueElement The queue element which was processed when the exception happened
         */
        void handleExceptionOnProcessing(Exception exception, Object queueElement);
        
        /**
         * The {@link QueueBackgroundProcessor} will execute this method when the worker thread has been stopped.
         */
        void onProcessingStopped();
        
        /**
         * The {@link QueueBackgroundProcessor} will execute this method when the worker thread has been interrupted
         * by the InterruptedException as parameter.
         */
        void onProcessingInterrupted(InterruptedException ie);
    }
    
    /**
     *  Default implementation of the IQueueElementProcessor having empty methods such that it is not
     *  necessary to implement all methods when creating an IQueueElementProcessor implementation.
     */
    public static abstract class DefaultQueueElementProcessor implements IQueueElementProcessor {
        public boolean ignoreDequeuedElement(Object queueElement) { return false; }
        public Object modifyDequeuedElement(Object queueElement) { return queueElement; }
        public IElementSelector elementSelector() { return null; }
        public void handleExceptionOnProcessing(Exception exception, Object queueElement) {
            System.err.println("Unexpected exception happened on queue element " + queueElement.toString());
            exception.printStackTrace(System.err);
        }
        public void onProcessingStopped() { /* nothing to do */}
        public void onProcessingInterrupted(InterruptedException ie) { /* nothing to do */ }
    }
    
    /**
     * stopped is set by stopProcessor or when the worker ends, and it is never reset. isFreezing
     * means a freeze was requested, isFrozen means the worker acknowledged it, and
     * isProcessingDequeuedElement stays true from dequeue until processing ends.
     */
    private volatile boolean stopped = false;
    private volatile boolean isFreezing = false;
    private volatile boolean isFrozen = false;
    private volatile boolean isProcessingDequeuedElement = false;
    private final Object freezeNotification = new Object();
    
    /**
     * 
     * @param backgroundThreadName Name of the processing thread
     * @param finishingLatencyTime Latency time used for time outs on queue access calls
     * @param queue The queue administrering the added elements
     * @param queueElementProcessor The processor taking over the dequeued elements from the queue
     */
    public QueueBackgroundProcessor(String backgroundThreadName, final long finishingLatencyTime, final IProcessorManagableQueue queue, final IQueueElementProcessor queueElementProcessor) {
        
        if (queue == null) {
            throw new IllegalArgumentException(String.format("%s must be instantiated with a not null argument for parameter of type %s", this.getClass().getSimpleName(), IProcessorManagableQueue.class.getSimpleName()));
        }
        if (queueElementProcessor == null) {
            throw new IllegalArgumentException(String.format("%s must be instantiated with a not null argument for parameter of type %s", this.getClass().getSimpleName(), IQueueElementProcessor.class.getSimpleName()));
        }
        // Zero is accepted. The worker's waits then become queue.wait(0), which has no time limit,
        // so the worker wakes only on notify; freezeProcessing notifies it too.
        if (finishingLatencyTime < 0) {
            throw new IllegalArgumentException(String.format("%s must be instantiated with a value greater zero argument for parameter finishingLatencyTime", this.getClass().getSimpleName()));
        }
        
        if (backgroundThreadName == null || backgroundThreadName.equals("")) {
            // use class name as default name
            backgroundThreadName = this.getClass().getSimpleName();
        }
        this.name = backgroundThreadName;
        
        this.queue = queue;
        this.queueElementProcessor = queueElementProcessor;
        
        // Each loop pass dequeues one element, runs ignore, modify and process on it, and then
        // clears isProcessingDequeuedElement.
        this.workerThread = new Thread(backgroundThreadName) {
            public void run() {
                try {
                    while (!stopped && !Thread.currentThread().isInterrupted()) {
                        try {
                            Object queueElement = null; {
                                try {
                                    // nextElement throws InterruptedException on a real interrupt
                                    // and also when stopped is set before an element was found.
                                    // Both cases leave run() here, and the outer finally still
                                    // runs.
                                    queueElement = nextElement(finishingLatencyTime);
                                }
                                catch (InterruptedException ie) {
                                    try {
                                        queueElementProcessor.onProcessingInterrupted(ie);
                                    }
                                    catch(Exception e) {
                                        // ignore , contract violation by caller
                                    }
                                    return;
                                }
                                try {
                                    // The ignore check sees the raw element. Only the result of
                                    // modifyDequeuedElement reaches processDequeuedElement.
                                    if (!queueElementProcessor.ignoreDequeuedElement(queueElement)) {
                                        queueElementProcessor.processDequeuedElement(queueElementProcessor.modifyDequeuedElement(queueElement));
                                    }
                                }
                                catch (Throwable t) {
                                    // call handleExceptionOnProcessing even in case of Errors, so the thread keeps processing
                                    try {
                                        // Errors are wrapped as well, because the callback takes
                                        // an Exception. A failing element therefore does not end
                                        // the loop.
                                        queueElementProcessor.handleExceptionOnProcessing(new RuntimeException(t.getMessage(), t), queueElement);
                                    }
                                    catch (Exception caught) {
                                        // if resulting in exception the developer has been violating the contract
                                        caught.printStackTrace();
                                    }
                                }
                            }
                        } finally {
                            // even though an error might have occurred due to queueElementProcessor.processDequeuedElement(queueElement)
                            isProcessingDequeuedElement = false;
                        }
                    }
                } finally {
                    stopped = true; // may have not been set if running thread has been interrupted, then stopProcessor() has not been called 
                    try {
                        // Reached exactly once on every way out of run(), including Errors
                        // escaping the loop.
                        queueElementProcessor.onProcessingStopped();
                    }
                    catch(Exception ignoreContractViolationFromCallerSide) {
                        // ignore , contract violation by caller
                    }
                }
            }
        };
        
        // Every element added to the queue then wakes the worker instead of leaving it in its
        // timed wait.
        this.queue.bindElementAddedObserver(new IElementAddedObserver() {
            public void onElementAdded() {
                QueueBackgroundProcessor.this.onElementAdded();
            }
        });
    }
    
    /**
     * Loops until an element is dequeued or stopped is set. While a freeze is requested it never
     * dequeues and only waits. Each wait lasts at most latencyTime, so the stopped and isFreezing
     * flags are rechecked at least that often.
     */
    private Object nextElement(final long latencyTime) throws InterruptedException {
        Object element = null;
        do {
            if (isFreezing) {
                // as soon as the freeze will be known to a queue access we inform waiting freezeProcessing() waiter
                if (!isFrozen) {
                    // once the worker thread is aware of a freeze, the freezeProcessing() waiter has to be notified
                    notifyWaitingFreezeProcessingCall();
                }
                synchronized(queue) {
                    if (isFreezing) { // additional check on isFreezing in case of quick (un)freezing
                        queue.wait(latencyTime);
                    }
                }
            }
            else {
                // The dequeue attempt and the wait share the monitor that wakeUpWorkerThread
                // notifies on. A producer's notify cannot slip in between an empty result and
                // wait(), because wait() releases the monitor only once it is waiting.
                synchronized(queue) {
                    // The selector is fetched on every attempt, so the processor can change the
                    // selection between dequeues.
                    if (queueElementProcessor.elementSelector() != null) {
                        element = queue.dequeueNextMatchingElement(queueElementProcessor.elementSelector());
                    }
                    else {
                        element = queue.dequeueNextElement();
                    }
                    if (element == null) {
                        queue.wait(latencyTime);
                    }
                    else {
                        // Set inside the queue monitor so that isIdle, which holds the same
                        // monitor, never sees an empty queue while this element is not yet
                        // flagged.
                        isProcessingDequeuedElement = true;
                    }
                }
            }
            // continue loop until element != null or stopped is true
        } while(element == null && !stopped);
        
        // element can be null here only because stopped was set. Reporting that as
        // InterruptedException sends run() down its exit path.
        if (element == null) {
            throw new InterruptedException("interrupted on " + QueueBackgroundProcessor.class.getSimpleName() + ".dequeueNextElement()");
        }
        else {
            return element;
        }
    }
    
    private void onElementAdded() {
        
        // Once stopped, the worker is already leaving its loop, so no wake-up is sent.
        if (this.stopped) {
            return;
        }
        
        wakeUpWorkerThread();
    }
    
    private void wakeUpWorkerThread() {
        
        synchronized(this.queue) {
            // notify wakes a single waiter. Within this class only the worker thread waits on this
            // monitor.
            this.queue.notify();
        }
    }
    
    /**
     * @return True if the processing of the internal thread is blocked, i.e. the processor has been
     * frozen successfully before using the {@link #freezeProcessing()} method.
     */
    public final boolean isProcessingFrozen() {
        
        // Both flags are needed. After unfreezeProcessing, isFrozen can still be true while
        // isFreezing is false.
        return this.isFreezing && this.isFrozen;
    }
    
    /**
     * Stops processing of queued elements by forcing the worker thread to wait until unfreeze is called.
     * 
     * <p>This method returns just once the processor has been blocked successfully or has been stopped.
     */
    public final void freezeProcessing() {
        
        // Locking this makes freeze and unfreeze calls run one at a time. isFrozen is reset first
        // so that an acknowledgement left over from an earlier freeze or stop cannot satisfy this
        // call.
        synchronized (this) {
            this.isFrozen = false;
            this.isFreezing = true;
            try {
                
                // The worker acknowledges when it next enters nextElement, which means after any
                // element in progress finishes. An idle worker is woken from its wait, once in
                // every 1000 ms slice, so a wake-up that came before its wait is not lost. The
                // slices also catch a stop.
                synchronized (this.freezeNotification) {
                    while (!this.isFrozen && !this.stopped) {
                        wakeUpWorkerThread();
                        this.freezeNotification.wait(1000);
                    }
                }
            }
            catch(InterruptedException ie) {
                // The interrupt flag is restored, and the method may return before the worker has
                // acknowledged the freeze.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    private void notifyWaitingFreezeProcessingCall() {
        
        synchronized (this.freezeNotification) {
            /* just called when we know the worker is aware of a requested freeze */
            this.isFrozen = true; 
            // stopProcessor also calls this to release a waiting freezeProcessing even when no
            // freeze was requested.
            this.freezeNotification.notify();
        }
    }
    
    public final void unfreezeProcessing() {
        
        synchronized(this) {
            if (this.isFreezing) {
                this.isFreezing = false;
                // Wakes the worker from its freeze wait at once instead of after up to
                // finishingLatencyTime.
                wakeUpWorkerThread();
            }
        }
    }
    
    /**
     * Forces a (new) processing of the internal thread,
     * 
     * @see #unfreezeProcessing()
     */
    public final void triggerProcessing() {
        // Only ends a current wait. While a freeze is requested, the worker goes straight back to
        // waiting.
        wakeUpWorkerThread();
    }
    
    /**
     * Starts processing.
     * 
     * @throws IllegalStateException if the processor is already running or had flagged to be stopped.
     */
    public final void startProcessor() {
        
        // stopped is never cleared and a Thread can be started only once, so a stopped processor
        // cannot be started again.
        if (this.stopped || this.workerThread.isAlive()) {
            throw new IllegalStateException(QueueBackgroundProcessor.class.getName() + " '" + name + "' is already running");
        }
        else {
            // Rechecked under the workerThread lock so that concurrent calls start the thread only
            // once.
            synchronized (this.workerThread) {
                if (!this.workerThread.isAlive()) {
                    this.workerThread.start();
                }
            }
        }
    }
    
    /**
     * Stops the processing of queue elements in the internal thread and waits until the thread has finished
     * up to the latency time specified by the given timeout in milliseconds.
     * 
     * <p>Execution of the thread will not finish before the current execution of the
     * {@link IQueueElementProcessor#processDequeuedElement(Object)} callback is finished.
     * 
     * @param timeout The latency time in milliseconds for attempting to stop to the worker thread
     * 
     * @see #stopProcessor()
     * @see Thread#join(long)
     */
    public final void stopProcessor(final int timeout) {
        
        stopProcessor();
        
        try {
            // A timeout of 0 makes join wait without limit. Otherwise the method may return while
            // the worker is still finishing an element.
            this.workerThread.join(timeout);
        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Sets the stopped flag and wakes up the worker thread and a waiting {@link #freezeProcessing()} call.
     * 
     * <p>Execution of this method does not wait for the worker thread to finish.
     * 
     * @see #stopProcessor(int)
     */
    public final void stopProcessor() {
        
        // The flag is set before the wake-up so that the woken worker sees it and leaves
        // nextElement.
        stopped = true;
        wakeUpWorkerThread();
        notifyWaitingFreezeProcessingCall();
    }
    
    /**
     * Returns true if the queue is empty and no dequeued element is being processed.
     * 
     * @see #isProcessingFrozen()
     */
    public final boolean isIdle() {
        
        synchronized (this.queue) {
            // Read under the queue monitor, the same one the worker holds when it sets the flag
            // during a dequeue.
            return this.queue.isEmpty() && !this.isProcessingDequeuedElement;
        }
    }
}
