package com.wn.retail.jpos;

/**
 * A producer/consumer queue that can be managed by the
 * {@link QueueBackgroundProcessor} when it is added to it. This queue provides a
 * {@link IElementAddedObserver} instance to the {@link QueueBackgroundProcessor}
 * that will call {@link IElementAddedObserver#onElementAdded()} for this queue
 * whenever a new element is added to it. When fetching the next elements via
 * {@link #dequeueNextMatchingElement(IElementSelector)} a
 * {@link QueueBackgroundProcessor} can (but is no obligated to) check whether the
 * next element must also match specific conditions. These conditions are
 * expressed by an {@link IElementSelector} instance. An
 * {@link IElementSelector} implementation receives the object contained in this
 * queue and checks internal conditions of this object.
 * 
 * @see QueueBackgroundProcessor
 */
public interface IProcessorManagableQueue {

  /**
   * Binds the given observer to this queue, a
   * {@link QueueBackgroundProcessor} will call the
   * {@link IElementAddedObserver#onElementAdded()} to observe when a new
   * element has been added to this queue.
   */
  public void bindElementAddedObserver(IElementAddedObserver observer);

  /**
   * @return <code>true</code> if this queue is empty, <code>false</code> otherwise.
   */
  public boolean isEmpty();

  /**
   * See {@link #dequeueNextMatchingElement(IElementSelector)}.
   * 
   * @return an element contained in this queue or <code>null</code> of none.
   */
  public Object dequeueNextElement();

  /**
   * Dequeues and returns a single element from this queue that is selected by
   * the given {@link IElementSelector} implementation. The selector acts now
   * also as a filter on this queue. If only a single element is requested to be
   * dequeued it must be first called with this method and the selector is
   * called in order to whether the first element in this queue should in fact
   * be dequeued. If the selector selects do not select the first element, then
   * the next element is tried etc.
   * 
   * @param selector
   *          the {@link IElementSelector} to specialize the element instance of
   *          this queue.
   * @return an element contained in this queue that is selected by the given
   *         selector or <code>null</code> of none.
   */
  public Object dequeueNextMatchingElement(IElementSelector selector);

  /**
   * A Queue instance that implements this interface provides an instance of
   * {@link #onElementAdded()} to inform a handler.
   */
  public interface IElementAddedObserver {

    /**
     * This method is called by the Queue that implemented this method and
     * incorporates a call of this method whenever a new element is added to the
     * queue.
     */
    public void onElementAdded();
  }

}
