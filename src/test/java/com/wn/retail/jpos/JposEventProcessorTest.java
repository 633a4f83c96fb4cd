/*
 * Tests JposEventProcessor. The test thread and Producer threads act as the device service, adding
 * events to the processor. RecordingApplication records each delivered event as text and answers
 * error events, and RecordingHooks records the pre and post calls together with each event's
 * additional data. Before each test the processor is started, built with one group of status
 * values, 10 and 11; after each test it is stopped. Producer threads block in the
 * wait-for-response calls. Tests release them by delivery, by clearing, by stopping or by changing
 * state, and then check the response or the interruption. Delivery order is checked by comparing
 * the recorded lists.
 */
package com.wn.retail.jpos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.wn.log.WNLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import jpos.BaseControl;
import jpos.CashDrawer;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class JposEventProcessorTest {

    /**
     * The application's side: records what it receives and answers error events with response, if set.
     */
    private static class RecordingApplication implements EventCallbacks {
        final BaseControl control = new CashDrawer();
        /**
         * The delivery thread writes these lists while the test thread reads them, hence
         * copy-on-write lists.
         */
        final List<String> delivered = new CopyOnWriteArrayList<String>();
        /**
         * When this is null, the error response is left as the processor set it. The tests then
         * expect CLEAR for an input error and CONTINUEINPUT for an input-data error.
         */
        volatile Integer response = null;

        public void fireDataEvent(DataEvent e) { delivered.add("data " + e.getStatus()); }
        public void fireDirectIOEvent(DirectIOEvent e) { delivered.add("directIO " + e.getEventNumber()); }
        public void fireOutputCompleteEvent(OutputCompleteEvent e) { delivered.add("output " + e.getOutputID()); }
        public void fireStatusUpdateEvent(StatusUpdateEvent e) { delivered.add("status " + e.getStatus()); }
        public void fireErrorEvent(ErrorEvent e) {
            delivered.add("error " + e.getErrorCode());
            if (response != null) {
                e.setErrorResponse(response);
            }
        }
        public BaseControl getEventSource() { return control; }
    }

    /**
     * Only the additional data is recorded, so distinct data values per event let the order of
     * "pre x" and "post x" entries show which event was wrapped.
     */
    private static class RecordingHooks implements JposEventProcessor.IPrePostProcessing {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        public void preEventDelivery(DataEvent event, Object additionalData) { calls.add("pre " + additionalData); }
        public void postEventDelivery(DataEvent event, Object additionalData) { calls.add("post " + additionalData); }
        public void preEventDelivery(DirectIOEvent event, Object additionalData) { calls.add("pre " + additionalData); }
        public void postEventDelivery(DirectIOEvent event, Object additionalData) { calls.add("post " + additionalData); }
        public void preEventDelivery(StatusUpdateEvent event, Object additionalData) { calls.add("pre " + additionalData); }
        public void postEventDelivery(StatusUpdateEvent event, Object additionalData) { calls.add("post " + additionalData); }
        public void preEventDelivery(ErrorEvent event, Object additionalData) { calls.add("pre " + additionalData); }
        public void postEventDelivery(ErrorEvent event, Object additionalData) { calls.add("post " + additionalData); }
        public void preEventDelivery(OutputCompleteEvent event, Object additionalData) { calls.add("pre " + additionalData); }
        public void postEventDelivery(OutputCompleteEvent event, Object additionalData) { calls.add("post " + additionalData); }
    }

    /**
     * A device service thread that adds an error event and waits for the application's response.
     */
    private static class Producer extends Thread {
        private final Callable<Integer> addErrorEvent;
        private volatile Integer response;
        private volatile Exception failure;

        Producer(Callable<Integer> addErrorEvent) {
            this.addErrorEvent = addErrorEvent;
            // The constructor returns only once the thread is in WAITING state. The tests take
            // this to mean the thread is parked in the wait-for-response call.
            start();
            Await.until("the producer waits for the delivery", () -> getState() == State.WAITING);
        }

        public void run() {
            try {
                response = addErrorEvent.call();
            } catch (Exception e) {
                // An InterruptedException kept here is how wasInterrupted tells that the producer
                // was released without a response.
                failure = e;
            }
        }

        /**
         * Joins before reading the response. If the call failed, response is null and unboxing it
         * throws NullPointerException.
         */
        int response() throws InterruptedException {
            join();
            return response;
        }

        boolean wasInterrupted() throws InterruptedException {
            join();
            return failure instanceof InterruptedException;
        }
    }

    @Rule
    public final Timeout timeout = Timeout.seconds(120);

    private final RecordingApplication application = new RecordingApplication();
    private final RecordingHooks hooks = new RecordingHooks();
    /**
     * Status values 10 and 11 form one group, so a later collected value of the group replaces an
     * earlier one, as the test of events collected while enabling shows.
     */
    private final JposEventProcessor processor =
            new JposEventProcessor(hooks, new WNLogger("test"), asList(asList(10, 11)));

    @Before
    public void start() {
        processor.start("test", application, 20);
    }

    @After
    public void stop() {
        // Some tests already stop the processor themselves, so this second stop must be tolerated.
        processor.stop(20000);
    }

    private void awaitDelivered(final int count) {
        Await.until(count + " events are delivered", () -> application.delivered.size() >= count);
    }

    @Test
    public void addingWhileDisabledThrows() {
        // Adding an event is refused both before the processor is enabled and after it is stopped.
        assertThrows(IllegalStateException.class, () -> processor.addStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE, null));

        processor.setServiceStateEnabled();
        processor.addDataEvent(1, null);
        processor.stop(20000);
        assertThrows(IllegalStateException.class, () -> processor.addDataEvent(2, null));
        assertThrows(IllegalStateException.class, () -> processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
    }

    @Test
    public void eventsCollectedWhileEnablingAreDeliveredAtEnableWithoutReplacedStatusUpdates() {
        processor.setServiceStateInEnable();
        processor.addStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF, null);
        processor.addStatusUpdateEvent(10, null);
        processor.addDirectIOEvent(7, 0, null, null);
        processor.addStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE, null);
        processor.addStatusUpdateEvent(11, null);
        processor.addStatusUpdateEvent(99, null);
        processor.addStatusUpdateEvent(99, null);
        // Events added in the in-enable state are collected rather than delivered.
        assertTrue(application.delivered.isEmpty());

        processor.setServiceStateEnabled();
        awaitDelivered(5);
        // POWER_OFF was replaced by POWER_ONLINE, and 10 by 11 from its group. Each replacing
        // event keeps its own later position, so direct IO 7 comes first. The value 99 is in no
        // group, so both of its events are delivered.
        assertEquals(asList("directIO 7", "status 2001", "status 11", "status 99", "status 99"), application.delivered);
    }

    @Test
    public void dataAndInputErrorEventsWaitForDataEventEnabledWhileOthersPass() throws InterruptedException {
        processor.setServiceStateEnabled();
        processor.addDataEvent(1, "d");
        // Input error events are held back, like data events, until data events are enabled, so
        // this producer stays blocked.
        Producer inputError = new Producer(() -> processor.addErrorEventInputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, "e"));
        processor.addStatusUpdateEvent(5, "s");
        processor.addDirectIOEvent(7, 0, null, "io");
        processor.addOutputCompleteEvent(3, "o");

        // Six hook calls are the pre and post calls of the three events that are not held back.
        Await.until("the passing events are delivered", () -> hooks.calls.size() >= 6);
        assertEquals(asList("status 5", "directIO 7", "output 3"), application.delivered);
        assertEquals(1, processor.getNumberOfQueuedDataEvents());

        processor.setServiceStateDataEventEnabled();
        // The application sets no response, so the input error returns CLEAR. It is delivered
        // after the data event that was queued before it.
        assertEquals(JposConst.JPOS_ER_CLEAR, inputError.response());
        Await.until("all events are delivered", () -> hooks.calls.size() >= 10);
        assertEquals(asList("status 5", "directIO 7", "output 3", "data 1", "error 111"), application.delivered);
        assertEquals(asList("pre s", "post s", "pre io", "post io", "pre o", "post o", "pre d", "post d", "pre e", "post e"), hooks.calls);
        assertEquals(0, processor.getNumberOfQueuedDataEvents());
    }

    @Test
    public void frozenDeliveryHoldsEverythingUntilUnfrozen() throws InterruptedException {
        processor.setServiceStateEnabled();
        processor.setServiceStateDataEventEnabled();
        // Delivery is frozen after data events are enabled, so even events that would otherwise
        // pass are held.
        processor.setServiceStateEventDeliveryFrozen();
        processor.addStatusUpdateEvent(5, null);
        processor.addDataEvent(1, null);
        // gives a faulty delivery the chance to run
        Thread.sleep(200);
        assertTrue(application.delivered.isEmpty());
        assertEquals(1, processor.getNumberOfQueuedDataEvents());

        processor.setServiceStateEventDeliveryUnFrozen();
        awaitDelivered(2);
        assertEquals(asList("status 5", "data 1"), application.delivered);
    }

    @Test
    public void constructorRefusesPowerRepeatedAndNullGroupValues() {
        final WNLogger logger = new WNLogger("test");
        // Each call is refused for one reason: a power status inside a group, a value in two
        // groups, a value repeated within one group, a null value, a null group, or null hooks.
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(hooks, logger, asList(asList(10), asList(JposConst.JPOS_SUE_POWER_OFFLINE))));
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(hooks, logger, asList(asList(10, 11), asList(11, 12))));
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(hooks, logger, asList(asList(5, 5))));
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(hooks, logger, asList(asList(5, null))));
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(hooks, logger, Collections.<List<Integer>>singletonList(null)));
        assertThrows(IllegalArgumentException.class, () -> new JposEventProcessor(null, logger));
    }

    @Test
    public void outputErrorReturnsTheApplicationsResponseAndAnIllegalOneAsClear() throws InterruptedException {
        processor.setServiceStateEnabled();
        application.response = JposConst.JPOS_ER_RETRY;
        // RETRY is a valid answer to an output error and comes back unchanged. CONTINUEINPUT is
        // not valid there and comes back as CLEAR.
        assertEquals(JposConst.JPOS_ER_RETRY, processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));

        application.response = JposConst.JPOS_ER_CONTINUEINPUT;
        assertEquals(JposConst.JPOS_ER_CLEAR, processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
    }

    @Test
    public void inputDataErrorIsDeliveredAheadOfTheQueuedDataEvents() throws InterruptedException {
        processor.setServiceStateEnabled();
        // with no data event queued, the error event is not queued and the call returns at once
        assertEquals(JposConst.JPOS_ER_CONTINUEINPUT, processor.addErrorEventInputDataAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));

        processor.addDataEvent(1, null);
        processor.addDataEvent(2, null);
        // Two data events are queued, so this input-data error is queued and its producer waits.
        // It is then delivered ahead of both data events.
        Producer inputDataError = new Producer(() -> processor.addErrorEventInputDataAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        processor.setServiceStateDataEventEnabled();

        assertEquals(JposConst.JPOS_ER_CONTINUEINPUT, inputDataError.response());
        awaitDelivered(3);
        assertEquals(asList("error 111", "data 1", "data 2"), application.delivered);
    }

    @Test
    public void clearResponseToAnInputErrorDropsTheQueuedDataEvents() throws InterruptedException {
        processor.setServiceStateEnabled();
        processor.addDataEvent(1, null);
        processor.addDataEvent(2, null);
        // A CLEAR answer to the input-data error drops the data events queued behind it, so only
        // the later status update is delivered after the error.
        application.response = JposConst.JPOS_ER_CLEAR;
        Producer inputDataError = new Producer(() -> processor.addErrorEventInputDataAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        processor.setServiceStateDataEventEnabled();

        assertEquals(JposConst.JPOS_ER_CLEAR, inputDataError.response());
        // The queued count is polled rather than read once, since the drop may finish after the
        // producer has its response.
        Await.until("the data events are dropped", () -> processor.getNumberOfQueuedDataEvents() == 0);
        processor.addStatusUpdateEvent(5, null);
        awaitDelivered(2);
        assertEquals(asList("error 111", "status 5"), application.delivered);
    }

    @Test
    public void clearingOrStoppingReleasesAWaitingProducer() throws InterruptedException {
        processor.setServiceStateEnabled();
        processor.setServiceStateEventDeliveryFrozen();
        Producer inputError = new Producer(() -> processor.addErrorEventInputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        Producer outputError = new Producer(() -> processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));

        // Frozen delivery keeps both producers waiting. Clearing output events releases only the
        // output error's producer, and the input producer stays waiting until input events are
        // cleared.
        processor.clearOutputEvents();
        assertTrue(outputError.wasInterrupted());
        assertEquals(Thread.State.WAITING, inputError.getState());
        processor.clearInputEvents();
        assertTrue(inputError.wasInterrupted());

        Producer stoppedError = new Producer(() -> processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        // Stopping releases a producer that is still waiting, and nothing was ever delivered.
        processor.stop(20000);
        assertTrue(stoppedError.wasInterrupted());
        assertTrue(application.delivered.isEmpty());
    }

    @Test
    public void disablingOrEnablingAgainReleasesAProducerWhoseEventWasCollected() throws InterruptedException {
        processor.setServiceStateInEnable();
        Producer collected = new Producer(() -> processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        // Entering the in-enable state a second time releases a producer whose event was
        // collected. Disabling does the same in the next step.
        processor.setServiceStateInEnable();
        assertTrue(collected.wasInterrupted());

        collected = new Producer(() -> processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null));
        processor.setServiceStateDisabled();
        assertTrue(collected.wasInterrupted());
        assertTrue(application.delivered.isEmpty());
    }

    @Test
    public void anEventAddedWhileTheCollectedOnesAreMovedIsDelivered() throws InterruptedException {
        final CountDownLatch moving = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // holds the enabling thread while it moves the collected events into the delivery queue
        WNLogger logger = new WNLogger("test") {
            public void debug(String format, Object... args) {
                // Only the thread named "enabling" is held. Calls to debug from any other thread
                // are dropped without logging.
                if (Thread.currentThread().getName().equals("enabling")) {
                    moving.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // Uses the constructor without status groups, so neither status update can replace the
        // other.
        final JposEventProcessor enabled = new JposEventProcessor(hooks, logger);
        enabled.start("enabled", application, 20);
        try {
            enabled.setServiceStateInEnable();
            enabled.addStatusUpdateEvent(5, null);
            Thread enabling = new Thread(enabled::setServiceStateEnabled, "enabling");
            enabling.start();
            moving.await();
            Thread adding = new Thread(() -> enabled.addStatusUpdateEvent(6, null));
            adding.start();
            // The adding thread showing as BLOCKED means the add call waits on a lock held while
            // the collected events are moved. So status 6 must arrive after status 5.
            Await.until("the event waits for the collected ones to be moved", () -> adding.getState() == Thread.State.BLOCKED);
            release.countDown();

            awaitDelivered(2);
            assertEquals(asList("status 5", "status 6"), application.delivered);
        } finally {
            // Counted down again here so that a failed assertion does not leave the enabling
            // thread held while the processor stops.
            release.countDown();
            enabled.stop(20000);
        }
    }
}
