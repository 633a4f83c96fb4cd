/*
 * Shows a device service delivering events to an application through a JposEventProcessor. The
 * application's callbacks print each event, answer error events with RETRY and name a CashDrawer
 * control as the event source. The processor is built with no-op pre and post hooks and then
 * started. Its state is set to enabled and then to data events enabled, and only after that are
 * events added. A status update and a data event go in first. An output error event follows, and
 * the main thread blocks until the application's answer comes back. The processor is then stopped.
 */
import com.wn.log.WNLogger;
import com.wn.retail.jpos.JposEventProcessor;

import jpos.BaseControl;
import jpos.CashDrawer;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Shows how a device service delivers JavaPOS events to the application through a JposEventProcessor.
 */
public class EventDeliveryExample {

    public static void main(String[] args) throws InterruptedException {
        // Declared final so that the anonymous callbacks can return it from getEventSource.
        final CashDrawer control = new CashDrawer();

        EventCallbacks applicationCallbacks = new EventCallbacks() {
            public void fireDataEvent(DataEvent e) { System.out.println("data event, status " + e.getStatus()); }
            public void fireDirectIOEvent(DirectIOEvent e) { System.out.println("direct IO event " + e.getEventNumber()); }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { System.out.println("output complete " + e.getOutputID()); }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) { System.out.println("status update " + e.getStatus()); }
            public void fireErrorEvent(ErrorEvent e) {
                System.out.println("error event, code " + e.getErrorCode() + ", answered with RETRY");
                // The callbacks answer by setting the response on the event itself.
                // addErrorEventOutputAndWaitForResponse then hands RETRY back to the caller
                // unchanged, because RETRY is a valid answer to an output error.
                e.setErrorResponse(JposConst.JPOS_ER_RETRY);
            }
            public BaseControl getEventSource() { return control; }
        };

        // The processor's constructor refuses null hooks, so a set of hooks that do nothing stands
        // in for "no hooks".
        JposEventProcessor.IPrePostProcessing noHooks = new JposEventProcessor.IPrePostProcessing() {
            public void preEventDelivery(DataEvent event, Object additionalData) { }
            public void postEventDelivery(DataEvent event, Object additionalData) { }
            public void preEventDelivery(DirectIOEvent event, Object additionalData) { }
            public void postEventDelivery(DirectIOEvent event, Object additionalData) { }
            public void preEventDelivery(StatusUpdateEvent event, Object additionalData) { }
            public void postEventDelivery(StatusUpdateEvent event, Object additionalData) { }
            public void preEventDelivery(ErrorEvent event, Object additionalData) { }
            public void postEventDelivery(ErrorEvent event, Object additionalData) { }
            public void preEventDelivery(OutputCompleteEvent event, Object additionalData) { }
            public void postEventDelivery(OutputCompleteEvent event, Object additionalData) { }
        };

        JposEventProcessor processor = new JposEventProcessor(noHooks, new WNLogger("EventDeliveryExample"));
        processor.start("CashDrawer1", applicationCallbacks, 100);
        // Adding an event before the processor is enabled throws IllegalStateException. Data
        // events are held back until data events are enabled as well, so both states are set
        // before any event is added.
        processor.setServiceStateEnabled();
        processor.setServiceStateDataEventEnabled();

        processor.addStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE, null);
        // Prints "data event, status 4" once it is delivered.
        processor.addDataEvent(4, null);
        // Events are delivered in order, so the two above have been delivered once this returns.
        int response = processor.addErrorEventOutputAndWaitForResponse(JposConst.JPOS_E_FAILURE, 0, null);
        // The printed value is the RETRY response that the callbacks set in fireErrorEvent.
        System.out.println("error response returned to the device service: " + response);

        // Stopping also releases any thread still waiting for an error response; once stopped,
        // adding an event throws.
        processor.stop(1000);
    }
}
