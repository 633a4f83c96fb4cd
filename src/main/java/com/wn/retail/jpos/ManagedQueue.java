package com.wn.retail.jpos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Queue backed by a list whose every access is guarded by queueAccess. At most one added-element
 * observer is held, and it is notified after elements are added.
 */
public final class ManagedQueue implements IProcessorManagableQueue {

    private final Object queueAccess = new Object();
    /**
     * Not final because both clear methods replace the list. Always read and write it under
     * queueAccess.
     */
    private List queue = createEmptyList();
    
    /**
     * Volatile so that an observer bound on one thread is seen by appending threads without taking
     * queueAccess. Binding again replaces the previous observer.
     */
    private volatile IElementAddedObserver observer = null;
    
    //
    // static factory method
    //
    
    /**
     * Creates an empty ManagedQueue implementing {@link IProcessorManagableQueue}.
     */
    public static final ManagedQueue createInstance() {
        
        return new ManagedQueue();
    }
    
    //
    // constructors
    //
    
    private ManagedQueue() { /*nothing to do*/ }
    
    public void bindElementAddedObserver(IElementAddedObserver observer) {
        
        if (observer == null) {
            throw new IllegalArgumentException(ManagedQueue.class.getSimpleName() + ".bindElementAddedObserver(): " + IElementAddedObserver.class.getSimpleName() + " parameter must not be null");
        }
        this.observer = observer;
    }
    
    //
    // implementation of IProcessorManagableQueue
    //
    
    private static List createEmptyList() {
        return new ArrayList();
    }
    
    public boolean isEmpty() {
        
        synchronized(queueAccess) {
            return queue.isEmpty();
        }
    }
    
    public int countElements() {
        
        synchronized(queueAccess) {
            return queue.size();
        }
    }
    
    /**
     * The selector runs while queueAccess is held, so it must not call back into this queue from
     * another thread. Returns 0 for an empty queue.
     */
    public int countElements(IElementSelector selector) {
        
        if (selector == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + ".countElements(): " + IElementSelector.class.getSimpleName() + " parameter must not be null");
        }
        
        int count = 0;
        synchronized(queueAccess) {
            Iterator iter = queue.iterator();
            while(iter.hasNext()) {
                final Object element = iter.next();
                if (selector.isSelected(element)) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    public final void appendElement(Object queueElement) {
        
        synchronized(queueAccess) {
            queue.add(queueElement);
        }
        // The observer is read once into a local so that the null check and the call see the same
        // observer. The call happens after queueAccess is released.
        final IElementAddedObserver currentObserver = observer;
        if (currentObserver != null) {
            currentObserver.onElementAdded();
        }
    }
    
    /**
     * Inserts the given queue element at the position specified by the given selector.
     * 
     * <p>The new element is inserted before the first element for which the selector returns true.
     * If no element is selected by the given selector, the queue element is appended to the queue.
     * 
     * @param queueElement The element that shall be inserted
     * @param selector The selector used to determine the insertion index
     * @throws IllegalArgumentException if {@code selector} is null
     * 
     */
    public final void insertElement(Object queueElement, IElementSelector selector) {
        
        if (selector == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + ".insertElement(): " + IElementSelector.class.getSimpleName() + " parameter must not be null");
        }
        
        try {
            synchronized(queueAccess) {
                // Inserts before the first selected element. Example: with [a, b, c] and a
                // selector matching b, inserting x gives [a, x, b, c].
                for (int i = 0; i < queue.size(); ++i) {
                    if (selector.isSelected(queue.get(i))) {
                        queue.add(i, queueElement);
                        return;
                    }
                }
                // No element matched, so the new one goes to the end. The finally below notifies
                // the observer once, after queueAccess is released.
                queue.add(queueElement);
            }
        }
        finally {
            // This finally also runs after the return inside the loop, so an insertion at an index
            // notifies the observer too.
            final IElementAddedObserver currentObserver = observer;
            if (currentObserver != null) {
                currentObserver.onElementAdded();
            }
        }
    }
    
    public Object dequeueNextMatchingElement(IElementSelector selector) {
        
        if (selector == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + ".dequeueNextMatchingElement(): " + IElementSelector.class.getSimpleName() + " parameter must not be null");
        }
        
        synchronized(queueAccess) {
            if (queue.isEmpty()) {
                return null;
            }
            // Removes the first selected element in queue order. Returns null when nothing
            // matches, so a stored null element looks the same as no match.
            Iterator iter = queue.iterator();
            while(iter.hasNext()) {
                final Object element = iter.next();
                if (selector.isSelected(element)) {
                    iter.remove();
                    return element;
                }
            }
            return null;
        }
    }
    
    public Object dequeueNextElement() {
        
        synchronized(queueAccess) {
            if (queue.isEmpty()) {
                return null;
            }
            // The head is index 0, which gives FIFO order.
            return queue.remove(0);
        }
    }
    
    /**
     * Clears all elements from this queue.
     * 
     *  <p>clear() exchanges the queue itself by a new empty list
     *  and returns the previous list holding the cleared elements.
     */
    public final List clear() {
        
        List clearedQueue;
        synchronized(queueAccess) {
            clearedQueue = queue;
            // The list is swapped instead of cleared, so the caller receives the old list with its
            // elements and this queue no longer refers to it.
            queue = createEmptyList();
        }
        return clearedQueue;
    }
    
    /**
     * Clears all elements addressed by the given selector.
     * 
     * <p>The elements are returned in a separate list sorted in their original queue order.
     * The remaining queue elements still remain in this Queue in the same order.
     * If an empty list is returned, then no such elements were found in the queue.
     * 
     * @throws IllegalArgumentException if selector is null.
     */
    public final List clear(IElementSelector selector) {
        
        if (selector == null) {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + ".clear(): " + IElementSelector.class.getSimpleName() + " parameter must not be null");
        }
        
        // Both partitions keep their original order. Example: with [a1, b, a2] and a selector
        // matching the a elements, the method returns [a1, a2] and the queue becomes [b].
        List remainingList = createEmptyList();
        List clearedList = createEmptyList();
        
        synchronized (queueAccess) {
            Iterator iter = queue.iterator();
            while (iter.hasNext()) {
                final Object element = iter.next();
                if (selector.isSelected(element)) {
                    clearedList.add(element);
                }
                else {
                    remainingList.add(element);
                }
            }
            queue = remainingList;
        }
        return clearedList;
    }
}
