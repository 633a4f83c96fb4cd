package com.wn.retail.jpos;

import com.wn.log.WNLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Implements queueing and asynchronous event delivery for all kind of {@link JposEvent} objects.
 * <p>
 * Queueing of JPOS events is not allowed while the service state is DISABLED. After
 * {@link #setServiceStateInEnable()} events are collected in a temporary queue; status update events
 * of the same group replace earlier ones. {@link #setServiceStateEnabled()} moves the collected,
 * not discarded events into the delivery queue, from which a background processor delivers them
 * to the application callbacks.
 */
public final class JposEventProcessor {

	public static final String SVN_REVISION = "$Revision:: 10653            $";
	public static final String SVN_DATE     = "$LastChangedDate:: 2012-12-06 07:21:57#$";

	/**
	 * Queue the background processor delivers events from.
	 */
	private final ManagedQueue eventQueue     = ManagedQueue.createInstance();
	/**
	 * Collects events while the service is being enabled.
	 */
	private final List<WNJposEvent> temporaryQueue = new ArrayList<WNJposEvent>();  
	/**
	 * So that accesses on share objects are factored through this.
	 */
	private final Object syncTempQueueAccess = new Object();
	/**
	 * Pre/post hooks called around every delivery; never null.
	 */
	private final IPrePostProcessing deviceServiceCallbacks; 
	/**
	 * Callbacks events are delivered to, set by {@link #start(String, EventCallbacks, long)}.
	 */
	private EventCallbacks applicationCallbacks = null; 
	
	/**
	 * So that the background processor can only be created once.
	 */
	private final Object syncBackgroundProcessorCreation = new Object();
	/**
	 * Delivers queued events in the background; null while stopped.
	 */
	private QueueBackgroundProcessor queueBackgroundProcessor = null;
	/**
	 * Set by {@link #stop(int)} to abort an event delivery in progress.
	 */
	private volatile boolean abortProcessing = false;

	private static final int SERVICE_ENABLE_STATE_DISABLED = 0;
	private static final int SERVICE_ENABLE_STATE_IN_ENABLE = 1;
	private static final int SERVICE_ENABLE_STATE_ENABLED = 2;

	/**
	 * Decides whether added events throw, are collected, or are queued for delivery.
	 */
	private volatile int enableStateOfService = SERVICE_ENABLE_STATE_DISABLED;

	/**
	 * True while event delivery is frozen.
	 */
	private volatile boolean eventsFrozen = false;
	/**
	 * While false, data events and input error events stay queued.
	 */
	private volatile boolean dataEventsEnabled = false;
	
	private final WNLogger logger;

	/**
	 * Maps a status update value to the group of status values it belongs to.
	 * When a status update event of a group is queued while the service is being enabled,
	 * all earlier status update events of the same group in the temporary queue are marked as discarded.
	 */
	private final Map<Integer, List<Integer>> statusUpdateEventGroupMap = 
				new HashMap<Integer, List<Integer>>();

	
	/**
	 * Only the built-in power group is used for status update replacement.
	 */
	public JposEventProcessor(IPrePostProcessing deviceServiceCallbacks, WNLogger logger) {
		this(deviceServiceCallbacks, logger, null);
	}
	
	/**
	 * Each list is one status group. A value may appear in only one group and must not be a power
	 * value. A null list or element throws.
	 */
	public JposEventProcessor(IPrePostProcessing deviceServiceCallbacks, WNLogger logger,
					List<List<Integer>> statusUpdateEventGroups) {
		
		if (deviceServiceCallbacks == null) {
			throw new IllegalArgumentException("parameter 'deviceServiceCallbacks' must not be null");
		}
		this.deviceServiceCallbacks = deviceServiceCallbacks;
		// The logger must not be null, since trace is called right away.
		this.logger = logger;

		this.logger.trace("JposEventProcessor ctor called");

		// initialize as empty ...
		List<Integer> powerSUEs = new ArrayList<Integer>();
		
		// ... and put consistent data in it ...
		powerSUEs.add(JposConst.JPOS_SUE_POWER_OFF);
		powerSUEs.add(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
		powerSUEs.add(JposConst.JPOS_SUE_POWER_OFFLINE);
		powerSUEs.add(JposConst.JPOS_SUE_POWER_ONLINE);
		
		// ... so that you can use above list for validating user input for
		// possibly contained same power event elements ... 
		for (Integer i : powerSUEs) {
			// All four power values share one list instance, so any power status replaces earlier
			// ones of the other three.
			statusUpdateEventGroupMap.put(i , powerSUEs);
		}

		if (statusUpdateEventGroups != null) {
			for (List<Integer> list : statusUpdateEventGroups) {
				if (list == null) {
					throw new IllegalArgumentException(
						"parameter 'statusUpdateEventGroups' must not contain null element");
				}
	
				// The group is copied, so later changes to the caller's list do not change the
				// grouping.
				List<Integer> newList = new ArrayList<Integer>();
				newList.addAll(list);
				
				for (Integer i : newList) {
					if (i == null) {
						throw new IllegalArgumentException(
							"parameter 'statusUpdateEventGroups' must not contain lists with null elements");
					}
					
					// Values are put into the map as they are read, so this catches repeats both
					// inside one list and across lists. For [[10,11],[11,12]] the second 11
					// throws, and so does [[5,5]]. Any power value throws with the power-specific
					// message.
					if (statusUpdateEventGroupMap.containsKey(i)) {
						if (powerSUEs.contains(i)) {
							throw new IllegalArgumentException(
								"parameter 'statusUpdateEventGroups' must not contain PowerStatus related group definition as it is already added by " 
								+ this.getClass().getSimpleName());
						}
						else {
							throw new IllegalArgumentException(
								"parameter 'statusUpdateEventGroups' must not contain multiple occurrences of the same event " 
								+ i);							
						}
					}
					else {
						statusUpdateEventGroupMap.put(i, newList);	
					}
				}
			}
		}
	}


	/**
	 * Allows queue processing to happen.
	 * @param logicalDeviceName for debugging purposes
	 * @param applicationCallbacks must not be null
	 * @param backgroundProcessorLatencyTime must not be negative
	 */
	public final void start(String logicalDeviceName, EventCallbacks applicationCallbacks, long backgroundProcessorLatencyTime) {
		 
		if (logicalDeviceName == null) {
			throw new IllegalArgumentException("parameter 'logicalDeviceName' must not be null");
		}
		if (applicationCallbacks == null) {
			throw new IllegalArgumentException("parameter 'applicationCallbacks' must not be null");
		}
		
		if (backgroundProcessorLatencyTime < 0) {
			throw new IllegalArgumentException("parameter 'backgroundProcessorLatencyTime' must not be negative number");
		}
		 
		// Releases producers still waiting on error events from an earlier session.
		handleClearedEvents(eventQueue.clear());

		synchronized (syncBackgroundProcessorCreation) { 
			
			// A second start while running keeps the existing processor and the first application
			// callbacks.
			if (queueBackgroundProcessor == null) {
				
				this.applicationCallbacks = applicationCallbacks;
				
				// enable execution of event handling also this time
				// we are reusing ...
				this.abortProcessing = false;
				
				queueBackgroundProcessor = 
					new QueueBackgroundProcessor("EventQueue-" + logicalDeviceName,
							backgroundProcessorLatencyTime, eventQueue, new QueueElementProcessor());
				queueBackgroundProcessor.startProcessor();
				
				if (logger != null) {
					logger.debug("JposEventProcessor successfully started for device with logical name = %s", logicalDeviceName);
				}
 
			}
		}

		// defensive programming ...
		setServiceStateDisabled();
		// After start the service is disabled, so events can only be added after
		// setServiceStateInEnable or setServiceStateEnabled.
		setServiceStateReleased();
		setServiceStateDataEventDisabled();
		// Needs the processor created above.
		setServiceStateEventDeliveryUnFrozen();
	}

	/** 
	 * Stops the background processor then clears the queue.
	 * @param joinTimeout max time to wait until the processor stopped; values below 1 are raised to 1.
	 */
	public final void stop (int joinTimeout) {

		synchronized (syncBackgroundProcessorCreation) { 

			if (queueBackgroundProcessor != null) {
				
				// abort processing in a save, synchronized way
				abortProcessing = true;
				// A timeout of 0 or less becomes 1.
				queueBackgroundProcessor.stopProcessor(joinTimeout < 1 ? 1 : joinTimeout);
				// Set to null so the next start creates a new processor.
				queueBackgroundProcessor = null;
				
				if (logger != null) {
					logger.debug("JposEventProcessor successfully stopped");				
				}
			}
			
			// clear all events not delivered yet
			handleClearedEvents(eventQueue.clear());
		}

		// From here on, adding events throws IllegalStateException until the service is enabled
		// again.
		setServiceStateDisabled();
		setServiceStateReleased();
	}

	/** 
	 * Counts queued data event elements in queue and returns this number.
	 * @return number of queued data event elements >= 0
	 */
	public final int getNumberOfQueuedDataEvents() {

		// Counts only the delivery queue. Events collected while enabling are not included.
		return eventQueue.countElements(new IElementSelector()  {
  
			public boolean isSelected(Object element) { 
			    return ((WNJposEvent)element).getEvent() instanceof DataEvent;
			}

		});
	}

	/** 
	 * Clears all queued input event elements in queue, i.e. data events and
	 * error events whose locus is not output.
	 */
	public final void clearInputEvents() {

		handleClearedEvents(eventQueue.clear(new IElementSelector()  {
		   
			public boolean isSelected(Object element) { 
	
				if (((WNJposEvent)element).getEvent() instanceof DataEvent) {
					return true;
				}
				else if (((WNJposEvent)element).getEvent() instanceof ErrorEvent) {
					// INPUT and INPUT_DATA error loci both count as input.
					if (((ErrorEvent)((WNJposEvent)element).getEvent()).getErrorLocus() 
							!= JposConst.JPOS_EL_OUTPUT) {
						return true;
					}
				}
					
				return false;
			} 
				
		}));
	}
  
	/** 
	 * Clears all queued output error events in queue.
	 */
	public final void clearOutputEvents() {
		handleClearedEvents(eventQueue.clear(new IElementSelector()  {
		  
			public boolean isSelected(Object element) { 
	
				if (((WNJposEvent)element).getEvent() instanceof ErrorEvent) {
					if (((ErrorEvent)((WNJposEvent)element).getEvent()).getErrorLocus() 
							== JposConst.JPOS_EL_OUTPUT) {
						return true;
					}
				}			
				return false;
			} 				
		}));
	}
  

  /*******************************************************************************************************
	* Adding events, called by outside world
	*******************************************************************************************************/


	//************* StatusUpdateEvent ***********************************
	
	/** 
	 * Adds a {@link StatusUpdateEvent} to the event queue.<br> 
	 * 
	 * @param status the status value
	 * @param additionalData leave this null if you're unknown what to pass in here
	 * @throws IllegalStateException while the service is disabled
	 */
	public final void addStatusUpdateEvent(int status, Object additionalData) {
		// The event source comes from the application callbacks, so start must have run before any
		// event is added.
		addEventToQueue(new WNJposEvent(new StatusUpdateEvent(applicationCallbacks.getEventSource(), status), additionalData), null);
	}

	public final void addDirectIOEvent(int eventNumber, int data, Object object, Object additionalData) {
		addEventToQueue(new WNJposEvent(new DirectIOEvent(
			applicationCallbacks.getEventSource(), eventNumber, data, object), additionalData), null);
	}
	
	public final void addDataEvent(int status, Object additionalData) {
		addEventToQueue(new WNJposEvent(new DataEvent(applicationCallbacks.getEventSource(), status), additionalData), null);
	}

	public final void addOutputCompleteEvent(int outputID, Object additionalData) {
		addEventToQueue(new WNJposEvent(new OutputCompleteEvent(applicationCallbacks.getEventSource(), outputID), additionalData), null);
	}


	/** 
	 * Queues an output {@link ErrorEvent} and waits until it has been delivered.
	 * 
	 * @param errorCode error code of the event
	 * @param errorCodeExtended extended error code of the event
	 * @param additionalData data passed to the pre/post processing callbacks
	 * @return adjusted error response set by the application
	 * @throws InterruptedException if the event was cleared or waiting was interrupted
	 */
	public final int addErrorEventOutputAndWaitForResponse(int errorCode, 
					int errorCodeExtended, Object additionalData) throws InterruptedException {
		
		WNErrorEvent wnErrorEvent = new WNErrorEvent(	new ErrorEvent(applicationCallbacks.getEventSource(), errorCode, errorCodeExtended, 
				JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY), additionalData);
		addEventToQueue(wnErrorEvent, null);
		wnErrorEvent.waitForDelivery();
		return wnErrorEvent.getAdjustedErrorResponse();
	}


	/** 
	 * Queues an input data {@link ErrorEvent} in front of the queued data events and waits until
	 * it has been delivered. If no data events are queued, the event is not queued at all.
	 * 
	 * @param errorCode error code of the event
	 * @param errorCodeExtended extended error code of the event
	 * @param additionalData data passed to the pre/post processing callbacks
	 * @return adjusted error response
	 * @throws InterruptedException if the event was cleared or waiting was interrupted
	 */
	public final int addErrorEventInputDataAndWaitForResponse(int errorCode, int errorCodeExtended,
			Object additionalData) throws InterruptedException {

		WNErrorEvent wnErrorEvent = new WNErrorEvent(	new ErrorEvent(applicationCallbacks.getEventSource(), errorCode, errorCodeExtended, 
				JposConst.JPOS_EL_INPUT_DATA, JposConst.JPOS_ER_CONTINUEINPUT), additionalData);
		// With no queued data events the event is never queued and the call does not wait. The
		// returned response is then the initial CONTINUEINPUT, which is legal for the INPUT_DATA
		// locus and so stays unchanged.
		if (getNumberOfQueuedDataEvents() > 0) {
			// The selector picks out data events, so the error event is placed relative to them.
			// While enabling, the selector is ignored and the event goes to the end of the
			// temporary queue.
			addEventToQueue(wnErrorEvent, new IElementSelector()  {
				public boolean isSelected(Object element) { 
					return ((WNJposEvent)element).getEvent() instanceof DataEvent;
				} 
			});
			wnErrorEvent.waitForDelivery();
		}
		return wnErrorEvent.getAdjustedErrorResponse();
	}

	/** 
	 * Queues an input {@link ErrorEvent} and waits until it has been delivered.
	 * 
	 * @param errorCode error code of the event
	 * @param errorCodeExtended extended error code of the event
	 * @param additionalData data passed to the pre/post processing callbacks
	 * @return adjusted error response set by the application
	 * @throws InterruptedException if the event was cleared or waiting was interrupted
	 */
	public final int addErrorEventInputAndWaitForResponse(int errorCode, 
			int errorCodeExtended, Object additionalData) throws InterruptedException {

		WNErrorEvent wnErrorEvent = new WNErrorEvent(	new ErrorEvent(applicationCallbacks.getEventSource(), errorCode, errorCodeExtended, 
				JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR), additionalData);
		addEventToQueue(wnErrorEvent, null);
		wnErrorEvent.waitForDelivery();
		return wnErrorEvent.getAdjustedErrorResponse();
	}


	private final void addEventToQueue(WNJposEvent e, IElementSelector selector) {
		
		switch (enableStateOfService) {
		
			// no events allowed to queue when service is disabled
			case SERVICE_ENABLE_STATE_DISABLED: {            
				throw new IllegalStateException("event enqueing not allowed while DeviceEnabled==false");
			}
			case SERVICE_ENABLE_STATE_IN_ENABLE: {

				// collect events until the service is enabled ...
				synchronized (syncTempQueueAccess) {
					// The state may have changed while waiting for the lock, e.g. setServiceStateEnabled
					// has moved the collected events already.
					if (enableStateOfService != SERVICE_ENABLE_STATE_IN_ENABLE) {
						addEventToQueue(e, selector);
						return;
					}
	
					// Status update replacement only happens while enabling. Example: POWER_OFF
					// (2002) is collected, then POWER_ONLINE (2001) arrives. Both map to the same
					// power group, so 2002 is marked and only 2001 is moved to the delivery queue
					// at enable.
					if (e.isStatusUpdateEvent && statusUpdateEventGroupMap.containsKey(((StatusUpdateEvent)e.event).getStatus())) {
						// mark earlier status updates of the same group as discarded
						List<Integer> group = statusUpdateEventGroupMap.get(((StatusUpdateEvent)e.event).getStatus()); 
						for (WNJposEvent jposEvent : temporaryQueue) {
							if (jposEvent.isStatusUpdateEvent && (group.contains(((StatusUpdateEvent)jposEvent.event).getStatus()))) {			    
								// Marked rather than removed, so the order of the remaining events
								// is kept. The new event is added after this loop and is never
								// marked by itself.
								jposEvent.isDiscardedAtEnable = true; 
							}
						}						
					}

					temporaryQueue.add(e);
				}
				break;
			}
			case SERVICE_ENABLE_STATE_ENABLED: {
				if (logger != null) {
					logger.debug("JposEventProcessor enqueueing %s", e.toString());
				}
				
				if (selector == null) {
					eventQueue.appendElement(e);
				}
				else {
					eventQueue.insertElement(e, selector);
				}
				break;
			}
		}
	}

	public final void setServiceStateDisabled() {
		enableStateOfService = SERVICE_ENABLE_STATE_DISABLED;
		// discard all collected elements, releasing producers waiting on error events
		synchronized (syncTempQueueAccess) {
			handleClearedEvents(temporaryQueue);
			temporaryQueue.clear();
		}
	}

    
	public final void setServiceStateInEnable() {
		enableStateOfService = SERVICE_ENABLE_STATE_IN_ENABLE;
		// start collecting with an empty temporary queue, releasing producers waiting on error events
		synchronized (syncTempQueueAccess) {
			handleClearedEvents(temporaryQueue);
			temporaryQueue.clear();
		}
	}
	
    
	public final void setServiceStateEnabled() {
		// The state is switched inside the lock that guards the temporary queue. This way moving
		// the collected events and switching to ENABLED happen as one step for collectors.
		synchronized (syncTempQueueAccess) {
			
			// add all from candidate queue to the common queue
			if (!temporaryQueue.isEmpty()) {
				for (WNJposEvent e : temporaryQueue) {
					// Replaced status updates are only logged and never reach the delivery queue.
					if (e.isDiscardedAtEnable) {
						 
						if (logger != null) {
							logger.debug("JposEventProcessor discarded surrogating %s", e.toString());
						}
					}
					else {
						if (logger != null) {
							logger.debug("JposEventProcessor enqueueing %s", e.toString());
						}
						
						eventQueue.appendElement(e);
					}
				}
				
				temporaryQueue.clear();
			}
			
			enableStateOfService = SERVICE_ENABLE_STATE_ENABLED;
		}
	}

	/**
	 * Cleared error events release their waiting producers with InterruptedException.
	 */
	public final void setServiceStateReleased() {
		
		// clears out queued events without delivering them
		handleClearedEvents(eventQueue.clear());
	}

	/**
	 * Needs a started processor.
	 */
	public void setServiceStateEventDeliveryFrozen() {
		queueBackgroundProcessor.freezeProcessing();
		eventsFrozen = true;
	}

	public void setServiceStateEventDeliveryUnFrozen() {
		queueBackgroundProcessor.unfreezeProcessing();
		eventsFrozen = false;
	}

	public void setServiceStateDataEventEnabled() {
		dataEventsEnabled = true;
		// Wakes the processor so data events held back by the selector are picked up now.
		queueBackgroundProcessor.triggerProcessing();
	}

	public void setServiceStateDataEventDisabled() {
		dataEventsEnabled = false;
	}
	
	/**
	 * Marks cleared error events as cleared so that threads waiting for their delivery return.
	 * @param clearedEvents events removed from the queue, may be null
	 */
	private void handleClearedEvents(List clearedEvents) {
		// A null list means nothing was cleared.
		if (clearedEvents != null) {
			for (WNJposEvent e : (List<WNJposEvent>)clearedEvents) {
				// Only error events have producers waiting on them.
				if (e instanceof WNErrorEvent) {
					((WNErrorEvent)e).setWasCleared();
				}
			}
		}
	}
	
	
	/**
	 * Runs on the background processor, selects deliverable elements and fires them to the
	 * callbacks.
	 */
	private class QueueElementProcessor extends QueueBackgroundProcessor.DefaultQueueElementProcessor {

		public void handleExceptionOnProcessing(Exception e, Object queueElement) 
		{
			logger.warn(String.format("Caught exception while processing JposEvent: %s", e.getMessage()), e);
		}

		public void onProcessingStopped() 
		{
			logger.debug("JposEvent processing stopped.");
		}

		public void onProcessingInterrupted(InterruptedException e) {

			if (logger.isTraceEnabled()) {
				logger.trace("JposEvent processing has been woken up / interrupted.", e);
			}
			else {
				logger.debug("JposEvent processing has been woken up / interrupted.");			
			}
		}

		public IElementSelector elementSelector() 
		{
			return new IElementSelector() {
				public boolean isSelected(Object element) { 
					// While frozen, nothing is selected. While data events are disabled, only data
					// events and input or input-data error events are held back. Status, DirectIO,
					// output complete and output error events still go out.
					if (eventsFrozen) {
						return false;
					}
					else {
						if (!dataEventsEnabled) {
							if (((WNJposEvent)element).getEvent() instanceof DataEvent) {
								return false;
							}
							else if (((WNJposEvent)element).getEvent() instanceof ErrorEvent) {
								if (((ErrorEvent)((WNJposEvent)element).getEvent()).getErrorLocus() 
										!= JposConst.JPOS_EL_OUTPUT) {
									return false;
								}
							}							
						}
						return true;
					}
				} 
			};		
		}

		public void processDequeuedElement(Object queueElement) 
		{
			final WNJposEvent wnJposEvent = (WNJposEvent)queueElement;
			final JposEvent jposEvent = wnJposEvent.getEvent();
			final Object additionalData = wnJposEvent.getAdditionalData();

			try {

				if (logger != null) {
					logger.debug("JposEventProcessor delivering %s", wnJposEvent.toString());
				}

				if (jposEvent instanceof DataEvent) {
					fireEvent((DataEvent)jposEvent, additionalData);
				}
				else if (jposEvent instanceof ErrorEvent) {
					// Every ErrorEvent is queued wrapped in a WNErrorEvent, so this cast holds.
					fireEvent((ErrorEvent)jposEvent, (WNErrorEvent)wnJposEvent, additionalData);
				}
				else if (jposEvent instanceof DirectIOEvent) {
					fireEvent((DirectIOEvent)jposEvent, additionalData);
				}
				else if (jposEvent instanceof StatusUpdateEvent) {
					fireEvent((StatusUpdateEvent)jposEvent, additionalData);
				}
				else if (jposEvent instanceof OutputCompleteEvent) {
					fireEvent((OutputCompleteEvent)jposEvent, additionalData);
				}
				
				if (logger != null) {
					logger.debug("JposEventProcessor delivered %s", wnJposEvent.toString());
				}
			}
			catch (Exception e) {
				
				// Exceptions are logged and swallowed here so that a failing callback does not
				// stop delivery of the elements that follow.
				try {
					if (logger != null) {
						logger.warn("JposEventProcessor WARNING: caught unexpected exception during event delivery:", e);
					}
				}
				catch (Exception ignored) {}
			}
		}	
		
		private final void fireEvent(DataEvent e, Object additionalData) {
			
			deviceServiceCallbacks.preEventDelivery(e, additionalData);			
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			applicationCallbacks.fireDataEvent(e);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			deviceServiceCallbacks.postEventDelivery(e, additionalData);			
		}

		private final void fireEvent(ErrorEvent e, WNErrorEvent wne, Object additionalData) throws Exception {

			try {
				deviceServiceCallbacks.preEventDelivery(e, additionalData);
				// processing aborted by stop(), exit this
				if (abortProcessing) {
					// The application never saw the event, so it is marked cleared. The waiting
					// producer then throws instead of blocking.
					wne.setWasCleared();
					return;
				}
				applicationCallbacks.fireErrorEvent(e);
				wne.setWasDelivered();
							
				// On a CLEAR response, the older events of the same direction are dropped. For
				// input this includes data events. Waiters of dropped error events are released
				// with InterruptedException.
				if (wne.getAdjustedErrorResponse() == JposConst.JPOS_ER_CLEAR) {
					// clear all old events as they are not valid anymore
					if (wne.getErrorLocus() == JposConst.JPOS_EL_OUTPUT) {
						clearOutputEvents();
					}
					else {
						clearInputEvents();
					}
				}
				// processing aborted by stop(), exit this
				if (abortProcessing) {
					return;
				}
				deviceServiceCallbacks.postEventDelivery(e, additionalData);
			}
			catch (Exception ex) {
				// If the application already got the event, the waiter has been released with the
				// response. Otherwise it is marked cleared so the waiter does not block forever.
				if (!wne.wasDelivered()) {
					wne.setWasCleared();
				}
				throw ex;
			}
		}

		private final void fireEvent(DirectIOEvent e, Object additionalData) {

			deviceServiceCallbacks.preEventDelivery(e, additionalData);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			applicationCallbacks.fireDirectIOEvent(e);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			deviceServiceCallbacks.postEventDelivery(e, additionalData);
		}

		private final void fireEvent(StatusUpdateEvent e, Object additionalData) {
			
			deviceServiceCallbacks.preEventDelivery(e, additionalData);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			applicationCallbacks.fireStatusUpdateEvent(e);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			deviceServiceCallbacks.postEventDelivery(e, additionalData);
		}

		private final void fireEvent(OutputCompleteEvent e, Object additionalData) {

			deviceServiceCallbacks.preEventDelivery(e, additionalData);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			applicationCallbacks.fireOutputCompleteEvent(e);
			// processing aborted by stop(), exit this
			if (abortProcessing) {
				return;
			}
			deviceServiceCallbacks.postEventDelivery(e, additionalData);
		}
 	}

	/**
	 * Wraps a queued {@link JposEvent} together with additional data passed to the
	 * pre/post processing callbacks.
	 */
	static private class WNJposEvent {

		/**
		 * The event we actually want to publish to configured listeners.
		 */
		private final JposEvent event;
		
		/** 
		 * Additional data (event pojo), MAY be null.
		 */
		private final Object additionalData;
		/**
		 * True if the event is a {@link StatusUpdateEvent}.
		 */
		private final boolean isStatusUpdateEvent; 
		/**
		 * Set when a later status update of the same group replaces this event.
		 */
		private boolean isDiscardedAtEnable = false; 

		public WNJposEvent(JposEvent event, Object additionalData) {
			
			if (event == null) {
				throw new IllegalArgumentException("parameter 'event' must not be null");
			}
			
			this.additionalData = additionalData;
			this.event = event;

			// Cached so the status group scan does not repeat the type check.
			isStatusUpdateEvent = (event instanceof StatusUpdateEvent);

			// Only the three loci handled by the clear and adjust logic are accepted.
			if (event instanceof ErrorEvent) {
				int errorLocus = ((ErrorEvent)event).getErrorLocus();
				if ((errorLocus != JposConst.JPOS_EL_INPUT
							&& errorLocus != JposConst.JPOS_EL_INPUT_DATA
							&& errorLocus != JposConst.JPOS_EL_OUTPUT)) {
					throw new IllegalArgumentException("invalid ErrorEvent.ErrorLocus=" + errorLocus);
				}
			}
		}
		
		/**
		 * @return the wrapped event
		 */
		public final JposEvent getEvent() {
			return event;
		}
		/**
		 * @return additional data, may be null
		 */
		public final Object getAdditionalData() {
			return additionalData;
		}

		public String toString() {
			
			if (event instanceof DataEvent) {
				return toString((DataEvent)event);
			}
			else if (event instanceof StatusUpdateEvent) {
				return toString((StatusUpdateEvent)event);
			}
			else if (event instanceof ErrorEvent) {
				return toString((ErrorEvent)event);
			}
			else if (event instanceof OutputCompleteEvent) {
				return toString((OutputCompleteEvent)event);
			}
			else if (event instanceof DirectIOEvent) {
				return toString((DirectIOEvent)event);
			}
			else {
				// should not happen at all
				return "unknown event type";
			}
		}

		private String toString(DirectIOEvent event) {
			StringBuilder sb = new StringBuilder("DirectIOEvent[");
			sb.append("eventNumber=").append(event.getEventNumber());
			sb.append(",data=").append(event.getData());
			sb.append("]");
			return sb.toString();
		}
		
		private String toString(OutputCompleteEvent event) {
			StringBuilder sb = new StringBuilder("OutputCompleteEvent[");
			sb.append("outputID=").append(event.getOutputID());		
			sb.append("]");
			return sb.toString();
		}

		private String toString(ErrorEvent event) {
			StringBuilder sb = new StringBuilder("ErrorEvent[");
			sb.append("errorCode=").append(event.getErrorCode());
			sb.append(",errorCodeExt=").append(event.getErrorCodeExtended());
			sb.append(",errorLocus=").append(event.getErrorLocus());
			sb.append(",errorResponse=").append(event.getErrorResponse());						
			sb.append("]");
			return sb.toString();
		}					
		
		private String toString(StatusUpdateEvent event) {
			StringBuilder sb = new StringBuilder("StatusUpdateEvent[");
			sb.append("status=").append(event.getStatus());						
			sb.append("]");
			return sb.toString();
		}					
		
		private String toString(DataEvent event) {
			StringBuilder sb = new StringBuilder("DataEvent[");
			sb.append("status=").append(event.getStatus());						
			sb.append("]");
			return sb.toString();
		}
	}
	
	/** 
	 * Queued {@link ErrorEvent} whose producer waits for its delivery.
	 */
	private static class WNErrorEvent extends WNJposEvent {

		private final Object syncWaitForDelivery = new Object();
		/** default is: not delivered yet */
		private volatile boolean wasDelivered = false;
		/** default is: not cleared yet */
		private volatile boolean wasCleared   = false;
		
		public WNErrorEvent(ErrorEvent event, Object additionalData) {
			super(event, additionalData);
		}
		
		public int getErrorLocus() {
			return ((ErrorEvent)super.getEvent()).getErrorLocus();
		}
		
		public int getAdjustedErrorResponse() {
			
			// get original value
			int er = ((ErrorEvent)super.getEvent()).getErrorResponse();
			
			// OUTPUT and INPUT allow RETRY or CLEAR, and INPUT_DATA allows CONTINUEINPUT or CLEAR.
			// Any other value is written back as CLEAR. Example: CONTINUEINPUT on an output error
			// becomes CLEAR.
			if (getErrorLocus() == JposConst.JPOS_EL_OUTPUT || getErrorLocus() == JposConst.JPOS_EL_INPUT) {
				// only 2 legal values
				if (er != JposConst.JPOS_ER_RETRY && er != JposConst.JPOS_ER_CLEAR) {
					((ErrorEvent)super.getEvent()).setErrorResponse(JposConst.JPOS_ER_CLEAR);
				}
			}
			else {
				// only 2 legal values
				if (er != JposConst.JPOS_ER_CONTINUEINPUT && er != JposConst.JPOS_ER_CLEAR) {
					((ErrorEvent)super.getEvent()).setErrorResponse(JposConst.JPOS_ER_CLEAR);
				}				
			}
			// return the adjusted value
			return ((ErrorEvent)super.getEvent()).getErrorResponse();
		}
		

		public void setWasDelivered() {
			// The flag is set before notifying, so a woken waiter sees it.
			wasDelivered = true;
			synchronized (syncWaitForDelivery) {
				syncWaitForDelivery.notifyAll();
			}
		}

		
		public boolean wasDelivered() {
			return wasDelivered;
		}
		
		public void setWasCleared() {
			wasCleared = true;
			synchronized (syncWaitForDelivery) {
				syncWaitForDelivery.notifyAll();
			}
		}
		
		/** 
		 * Returns once the event has been delivered.
		 * @throws InterruptedException when the event was cleared or waiting has been interrupted
		 */
		public void waitForDelivery() throws InterruptedException {

			synchronized (syncWaitForDelivery) {

				// only when neither delivery nor clearing has happened, again after a spurious wake-up
				while (!wasDelivered && !wasCleared) {
					try {
						syncWaitForDelivery.wait();
					}
					catch (InterruptedException ignored) {
						// Restore the interrupted status
						Thread.currentThread().interrupt();
						break;
					}
				}
				
				// Delivery wins even if the event was also cleared afterwards.
				if (!wasDelivered) {
					throw new InterruptedException("waiting for event delivery has been interrupted"
							+ (wasCleared ? " (event has been cleared by user)" : ""));
				}
			}
		}
	}

	/**
	 * Mainly used to decouple default additional data processing from the 
	 * places where delivery happens.
	 */	
	public static interface IPrePostProcessing {

		// DataEvent
		public void preEventDelivery(DataEvent event, Object additionalData);
		public void postEventDelivery(DataEvent event, Object additionalData);

		// DirectIOEvent
		public void preEventDelivery(DirectIOEvent event, Object additionalData);
		public void postEventDelivery(DirectIOEvent event, Object additionalData);

		// StatusUpdateEvent
		public void preEventDelivery(StatusUpdateEvent event, Object additionalData);
		public void postEventDelivery(StatusUpdateEvent event, Object additionalData);

		// ErrorEvent
		public void preEventDelivery(ErrorEvent event, Object additionalData);
		public void postEventDelivery(ErrorEvent event, Object additionalData);

		// OutputCompleteEvent
		public void preEventDelivery(OutputCompleteEvent event, Object additionalData);
		public void postEventDelivery(OutputCompleteEvent event, Object additionalData);
	}

}
