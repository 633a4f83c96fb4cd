/*
 * Tests ByteBuffer's growth past its capacity, the reading and clearing of bytes at either end,
 * the argument checks, and removal through its iterator. The buffer is built from a capacity or a
 * byte array and filled with append calls chained on the returned buffer.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Iterator;

import org.junit.Test;

public class ByteBufferTest {

  @Test
  public void appendsGrowPastTheInitialCapacity() {
    ByteBuffer buffer = new ByteBuffer(2);
    // A capacity of 2 must grow to hold ten bytes. The char 'A' is appended as one byte and the
    // String "BC" as two.
    buffer.append((byte) 1).append('A').append("BC").append(new byte[] { 4, 5, 6, 7, 8 }).append((byte) 9);

    assertArrayEquals(new byte[] { 1, 'A', 'B', 'C', 4, 5, 6, 7, 8, 9 }, buffer.byteArray());
    assertEquals(10, buffer.length());
    assertEquals('B', buffer.element(2));

    // A buffer made from an array keeps that array's bytes as its content and appends after them.
    ByteBuffer copied = new ByteBuffer(new byte[] { 1, 2 }).append((byte) 3);
    assertArrayEquals(new byte[] { 1, 2, 3 }, copied.byteArray());
  }

  /**
   * The timeout turns a hang, while growing from zero capacity, into a failure.
   */
  @Test(timeout = 120000)
  public void appendsGrowAnEmptyBuffer() {
    assertArrayEquals(new byte[] { 1, 2 }, new ByteBuffer(0).append(new byte[] { 1, 2 }).byteArray());
    assertArrayEquals(new byte[] { 1, 'A' }, new ByteBuffer(new byte[0]).append((byte) 1).append('A').byteArray());
  }

  @Test
  public void headAndClearingKeepTheRemainingBytes() {
    ByteBuffer buffer = new ByteBuffer(new byte[] { 1, 2, 3, 4, 5, 6 });
    assertArrayEquals(new byte[] { 1, 2 }, buffer.head(2));
    // head(0) returns an empty array rather than throwing.
    assertArrayEquals(new byte[0], buffer.head(0));

    buffer.clearHead(2);
    assertArrayEquals(new byte[] { 3, 4, 5, 6 }, buffer.byteArray());
    buffer.clearTail(1);
    assertArrayEquals(new byte[] { 3, 4, 5 }, buffer.byteArray());
    buffer.clearHead(0);
    buffer.clearTail(0);
    assertEquals(3, buffer.length());

    buffer.clearTail(3);
    assertEquals(0, buffer.length());
    // A count larger than the length (5 against 2) empties the buffer instead of throwing.
    buffer.append("xy").clearHead(5);
    assertEquals(0, buffer.length());
    buffer.append("xy").clear();
    assertEquals(0, buffer.length());
    assertArrayEquals(new byte[0], buffer.byteArray());
  }

  @Test
  public void invalidCountsAndIndicesThrow() {
    ByteBuffer buffer = new ByteBuffer(8).append("abc");
    assertThrows(IllegalArgumentException.class, () -> buffer.clearHead(-1));
    assertThrows(IllegalArgumentException.class, () -> buffer.clearTail(-1));
    assertThrows(IllegalArgumentException.class, () -> buffer.head(-1));
    // A count past the content throws IndexOutOfBoundsException, while a negative count throws
    // IllegalArgumentException.
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.head(4));
    // the capacity is 8, but only the first three bytes are content
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.element(3));
    assertThrows(IndexOutOfBoundsException.class, () -> buffer.element(-1));
  }

  @Test
  public void iteratorRemovesTheByteNextReturned() {
    assertArrayEquals(new byte[] { 10, 30, 40 }, removeDuringIteration((byte) 20));
    assertArrayEquals(new byte[] { 20, 30, 40 }, removeDuringIteration((byte) 10));
    assertArrayEquals(new byte[] { 10, 20, 30 }, removeDuringIteration((byte) 40));
  }

  /**
   * Removes one byte during a full pass over 10, 20, 30, 40. The callers remove the first, a
   * middle and the last byte in turn. Four visits and a length of 3 show that a removal neither
   * skips nor repeats the byte after it.
   */
  private static byte[] removeDuringIteration(byte toRemove) {
    ByteBuffer buffer = new ByteBuffer(new byte[] { 10, 20, 30, 40 });
    int visited = 0;
    for (Iterator<Byte> iterator = buffer.iterator(); iterator.hasNext(); visited++) {
      if (iterator.next() == toRemove) {
        iterator.remove();
      }
    }
    assertEquals(4, visited);
    assertEquals(3, buffer.length());
    return buffer.byteArray();
  }
}
