/*
 * Tests ManagedQueue using string elements and a selector that matches by prefix. It covers
 * append, insertion before the first selected element, counting, dequeueing and clearing with or
 * without a selector, the observer called on each addition, and the refusal of null selectors and
 * observers.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ManagedQueueTest {

    private final ManagedQueue queue = ManagedQueue.createInstance();

    private static IElementSelector startsWith(final String prefix) {
        // The selector casts every element to String, so it is only used with string elements.
        return element -> ((String) element).startsWith(prefix);
    }

    @Test
    public void dequeuesInQueueOrderAndTellsTheObserverOfEachAddition() {
        final AtomicInteger additions = new AtomicInteger();
        queue.bindElementAddedObserver(additions::incrementAndGet);

        queue.appendElement("a1");
        queue.appendElement("b");
        queue.appendElement("a2");
        // Inserting c before b gives a1, c, b, a2. Once a2 is dequeued by match, the plain
        // dequeues return a1, c and b in that order.
        queue.insertElement("c", startsWith("b"));

        // Four calls: three appends and one insert. The observer is called for inserts as well as
        // appends.
        assertEquals(4, additions.get());
        assertEquals(4, queue.countElements());
        assertEquals(2, queue.countElements(startsWith("a")));
        assertEquals("a2", queue.dequeueNextMatchingElement(startsWith("a2")));
        // A selector that matches nothing yields null rather than throwing. An empty queue also
        // yields null.
        assertNull(queue.dequeueNextMatchingElement(startsWith("x")));
        assertEquals("a1", queue.dequeueNextElement());
        assertEquals("c", queue.dequeueNextElement());
        assertEquals("b", queue.dequeueNextElement());
        assertTrue(queue.isEmpty());
        assertNull(queue.dequeueNextElement());
        assertNull(queue.dequeueNextMatchingElement(startsWith("a")));
        assertEquals(0, queue.countElements(startsWith("a")));
    }

    @Test
    public void insertGoesBeforeTheFirstSelectedElementOrToTheEnd() {
        queue.appendElement("a");
        queue.appendElement("b1");
        queue.appendElement("b2");
        queue.insertElement("x", startsWith("b"));
        // No element starts with "z", so y goes to the end.
        queue.insertElement("y", startsWith("z"));

        // clear() returns the removed elements in queue order and leaves the queue empty.
        assertEquals(Arrays.asList("a", "x", "b1", "b2", "y"), queue.clear());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void clearWithSelectorReturnsTheSelectedAndKeepsTheRestInOrder() {
        queue.appendElement("a1");
        queue.appendElement("b1");
        queue.appendElement("a2");
        queue.appendElement("b2");

        // Only the selected elements are removed and returned. b1 and b2 stay in their order, and
        // a selector that matches nothing returns an empty list.
        assertEquals(Arrays.asList("a1", "a2"), queue.clear(startsWith("a")));
        assertEquals(Arrays.asList(), queue.clear(startsWith("a")));
        assertEquals(Arrays.asList("b1", "b2"), queue.clear());
        assertEquals(Arrays.asList(), queue.clear());
    }

    @Test
    public void nullSelectorOrObserverIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> queue.countElements(null));
        assertThrows(IllegalArgumentException.class, () -> queue.insertElement("x", null));
        assertThrows(IllegalArgumentException.class, () -> queue.dequeueNextMatchingElement(null));
        assertThrows(IllegalArgumentException.class, () -> queue.clear(null));
        assertThrows(IllegalArgumentException.class, () -> queue.bindElementAddedObserver(null));
    }
}
