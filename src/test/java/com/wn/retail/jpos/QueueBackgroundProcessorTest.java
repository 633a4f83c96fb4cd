/*
 * Tests QueueBackgroundProcessor. Its worker thread takes elements from a ManagedQueue and hands
 * each one to RecordingProcessor. The tests cover order, carrying on after an element fails,
 * freezing and unfreezing, freezing while a worker with latency 0 waits, and refusing to start
 * twice or to start again after a stop. The shared processor is built per test, started inside
 * each test, and stopped after it.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class QueueBackgroundProcessorTest {

    /**
     * Records what the worker hands over; the element "bad" fails.
     */
    private static class RecordingProcessor extends QueueBackgroundProcessor.DefaultQueueElementProcessor {
        final List<Object> processed = new CopyOnWriteArrayList<Object>();
        final List<Object> failed = new CopyOnWriteArrayList<Object>();
        /**
         * Written by the worker thread and read by the test thread, hence volatile.
         */
        volatile boolean stopped = false;

        public void processDequeuedElement(Object queueElement) {
            if ("bad".equals(queueElement)) {
                // The thrown exception is handed to handleExceptionOnProcessing, and the worker
                // goes on with the next element.
                throw new IllegalStateException("cannot process " + queueElement);
            }
            processed.add(queueElement);
        }

        public void handleExceptionOnProcessing(Exception exception, Object queueElement) {
            failed.add(queueElement);
        }

        public void onProcessingStopped() {
            stopped = true;
        }
    }

    @Rule
    public final Timeout timeout = Timeout.seconds(120);

    private final ManagedQueue queue = ManagedQueue.createInstance();
    private final RecordingProcessor recorder = new RecordingProcessor();
    private final QueueBackgroundProcessor processor = new QueueBackgroundProcessor("test", 20, queue, recorder);

    @After
    public void stopProcessor() {
        // Runs even when the test already stopped this processor, or never started it as with
        // latency 0, so stopProcessor must tolerate both.
        processor.stopProcessor(20000);
    }

    @Test
    public void processesInOrderAndGoesOnAfterAFailingElement() {
        processor.startProcessor();
        queue.appendElement("a");
        queue.appendElement("bad");
        queue.appendElement("b");

        Await.until("a and b are processed", () -> recorder.processed.size() == 2);
        assertEquals(Arrays.asList("a", "b"), recorder.processed);
        // The failing element is reported once and is not retried, so b is processed right after
        // a.
        assertEquals(Arrays.asList("bad"), recorder.failed);
        Await.until("the processor is idle", processor::isIdle);
    }

    @Test
    public void frozenProcessingHoldsNewElementsUntilUnfrozen() throws InterruptedException {
        processor.startProcessor();
        processor.freezeProcessing();
        assertTrue(processor.isProcessingFrozen());

        queue.appendElement("held");
        // gives a faulty worker the chance to take the element
        Thread.sleep(200);
        assertTrue(recorder.processed.isEmpty());
        // An element held by the freeze keeps the processor from counting as idle.
        assertFalse(processor.isIdle());

        processor.unfreezeProcessing();
        assertFalse(processor.isProcessingFrozen());
        Await.until("the held element is processed", () -> recorder.processed.contains("held"));
        Await.until("the processor is idle", processor::isIdle);
    }

    @Test
    public void freezeIsAcknowledgedByAWorkerWaitingWithoutALatency() {
        // A second processor with latency 0 on the same queue and recorder. The shared processor
        // stays unstarted in this test, so this one is stopped here.
        QueueBackgroundProcessor withoutLatency = new QueueBackgroundProcessor("test", 0, queue, recorder);
        withoutLatency.startProcessor();
        queue.appendElement("a");
        Await.until("the worker waits on an empty queue", () -> recorder.processed.contains("a") && withoutLatency.isIdle());

        // Must return, within the rule's timeout, even though the worker is waiting on an empty
        // queue.
        withoutLatency.freezeProcessing();
        assertTrue(withoutLatency.isProcessingFrozen());
        withoutLatency.stopProcessor(20000);
    }

    @Test
    public void stoppedProcessorEndsItsWorkerAndCannotBeStartedAgain() {
        processor.startProcessor();
        // A second start throws while running. After a stop, the stop callback has run, and
        // starting again still throws.
        assertThrows(IllegalStateException.class, processor::startProcessor);

        processor.stopProcessor(20000);
        assertTrue(recorder.stopped);
        assertThrows(IllegalStateException.class, processor::startProcessor);
    }
}
