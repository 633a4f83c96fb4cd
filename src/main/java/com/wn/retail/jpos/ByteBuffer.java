package com.wn.retail.jpos;

import com.wn.retail.jpos113base.utils.ByteHelper2;

import java.util.Iterator;

/**
 * This class is responsible for fast manipulations on byte arrays.
 */
public final class ByteBuffer implements Iterable<Byte> {
  /**
   * Each expansion doubles the current capacity, so from this default it grows 16, 32, 64 and so
   * on.
   */
  protected static final int DEFAULT_INITIAL_CAPACITY = 16;

  /**
   * The internal buffer array that is incrementally filled every time when the
   * <code>append</code> methods are called.
   */
  private byte[] array;

  /**
   * The current append index of the internal array buffer. Always remeber that
   * array indices start counting at 0.
   */
  private int index;

  /**
   * Creates a new Buffer object with an initial internal array size as stated
   * in the constructor.
   * 
   * @param initialCapacity
   *          number of bytes initial available in the internal array
   */
  public ByteBuffer(int initialCapacity) {
    this.array = new byte[initialCapacity];
    this.index = 0;
  }

  /**
   * Creates a new Buffer object with an internal array with
   * DEFAULT_INITIAL_CAPACITY available bytes.
   */
  public ByteBuffer() {
    this(DEFAULT_INITIAL_CAPACITY);
  }

  /**
   * To be used only by unit tests. Returns the size of the current internal
   * byte array.
   */
  int internalArraySize() {
    return array.length;
  }

  /**
   * Constructs a new ByteBuffer with the incoming byte array copied to the
   * internal array buffer of this ByteBuffer instance. The append pointer is
   * set to the last index+1 of the int buffer passed in as parameter.
   * {@link ByteBuffer#append(byte[])}
   */
  public ByteBuffer(byte[] inputBuffer) {
    // The bytes are copied, so later changes to inputBuffer do not affect this buffer.
    this.array = new byte[inputBuffer.length];
    System.arraycopy(inputBuffer, 0, array, 0, inputBuffer.length);
    // The new buffer starts full (index == array.length), so the first append doubles the array.
    index = inputBuffer.length;
  }

  /**
   * This function appends an additional byte to the array. The size of the
   * array is dynamically extended.
   * 
   * @param byteToAppend
   *          the byte to append
   */
  public ByteBuffer append(byte byteToAppend) {
    // This must run before the write so that array[index] is a valid slot. One doubling is enough
    // for a single byte.
    expandArrayIfNeeded();
    array[index] = byteToAppend;
    index++;
    return this;
  }

  /**
   * This function appends an additional character to the array. The size of the
   * array is dynamically extended.
   * 
   * @param charToAppend
   *          the character to append (must be <= 0xff (255)
   */
  public ByteBuffer append(char charToAppend) {
    expandArrayIfNeeded();
    array[index] = ByteHelper2.lowByte(charToAppend);
    index++;
    return this;
  }

  /**
   * This function appends an additional String to the array. The size of the
   * array is dynamically extended. The bytes in the String must all be at most
   * 0xff (255)
   * 
   * @param bytes
   *          the String to append (only the LSB of each character is appended)
   */
  public ByteBuffer append(String bytes) {
    for (int i = 0; i < bytes.length(); i++) {
      // The check runs for every character because each call grows the array by enough for only
      // one more byte.
      expandArrayIfNeeded();
      array[index] = ByteHelper2.lowByte(bytes.charAt(i));
      index++;
    }
    return this;
  }

  private void expandArrayIfNeeded() {
    // As soon as the maximum size of the buffer is reached we extend the size
    // of the array...
    if (index == array.length) {
      byte[] oldBuffer = array;

      // ...by a factor of 2, and to one byte if it was empty
      array = new byte[Math.max(oldBuffer.length * 2, 1)];

      // Restoring the already existing data
      System.arraycopy(oldBuffer, 0, array, 0, index);
    }
  }

  /**
   * This function appends an additional byte array to the array. The size of
   * the array is dynamically extended.
   * 
   * @param bytesToAppend
   *          the byte array to append
   */
  public ByteBuffer append(byte[] bytesToAppend) {
    // As soon as the expected maximum size of the buffer is reached we extend
    // the size of the array...
    expandArrayIfNeeded(bytesToAppend.length);

    System.arraycopy(bytesToAppend, 0, array, index, bytesToAppend.length);
    index += bytesToAppend.length;
    return this;
  }

  /**
   * Expands the internal array, if the internal array of ByteBuffer is not big
   * enough to contain additionalLength bytes at the current 'append pointer'.
   * If the internal array is big enough, then this method has no effect.
   */
  private void expandArrayIfNeeded(int additionalLength) {
    int mandatoryLen = index + additionalLength;
    int newLength = array.length;
    if (array.length < mandatoryLen) {
      // The loop doubles until the array can hold index + additionalLength bytes. Example:
      // capacity 16 with index 10 and 40 bytes to append needs 50, so the array grows 16 -> 32 ->
      // 64.
      do {
        newLength = Math.max(newLength * 2, 1);
      } while (newLength < mandatoryLen);

      byte[] oldBuffer = array;
      array = new byte[newLength];
      System.arraycopy(oldBuffer, 0, array, 0, index);
    }
  }

  /**
   * Clears this buffer.
   */
  public void clear() {
    // Only the length is reset. The capacity and the old bytes remain, and later appends overwrite
    // them.
    index = 0;
  }

  /**
   * Removes the specified number of bytes from the head of this buffer. If this
   * buffer's length is smaller than the length to remove then the entire buffer
   * is cleared.
   * 
   * @throws IllegalArgumentException
   *           if length is a negative number
   */
  public void clearHead(int numberOfBytesToRemove) throws IllegalArgumentException {
    if (numberOfBytesToRemove < 0) {
      throw new IllegalArgumentException("parameter must be non-negative number");
    }

    if (numberOfBytesToRemove == 0) {
      return;
    }

    // Removing the whole content or more needs no copy, so resetting the length is enough.
    if (length() <= numberOfBytesToRemove) {
      index = 0;
      return;
    }

    // System.arraycopy handles the overlapping source and target as if through a temporary copy.
    // Example: with length 10, removing 3 moves bytes 3..9 to 0..6 and leaves length 7.
    System.arraycopy(this.array, numberOfBytesToRemove, this.array, 0, index - numberOfBytesToRemove);
    index -= numberOfBytesToRemove;
  }

  /**
   * Removes the specified number of bytes from the tail of this buffer. If this
   * buffer's length is smaller than the length to remove then the entire buffer
   * is cleared.
   * 
   * @throws IllegalArgumentException
   *           if length is a negative number
   */
  public void clearTail(int numberOfBytesToRemove) throws IllegalArgumentException {
    if (numberOfBytesToRemove < 0) {
      throw new IllegalArgumentException("parameter must be non-negative number");
    }

    if (numberOfBytesToRemove == 0) {
      return;
    }

    if (length() <= numberOfBytesToRemove) {
      index = 0;
      return;
    }

    // The removed bytes stay in the array but lie beyond length(), so element, byteArray and head
    // no longer reach them.
    index -= numberOfBytesToRemove;
  }

  /**
   * @return the number of bytes contained in this buffer.
   */
  public int length() {
    return index;
  }

  /**
   * Returns the element at the given array index (Same functionality as a Java
   * Array
   * 
   * @throws IndexOutOfBoundsException
   *           if the index is outside the current array index range.
   */
  public byte element(int indexOfRequestedElement) {
    // The index is checked against the content length rather than the capacity, so stale bytes
    // past length() are never returned.
    if (indexOfRequestedElement < index && indexOfRequestedElement >= 0) {
      return array[indexOfRequestedElement];
    }

    throw new IndexOutOfBoundsException(indexOfRequestedElement + " exceeds the current array length of " + index);
  }

  /**
   * Returns a byte array with the data of this buffer. Note that changes to the
   * array returned by this method are not visible to this ByteBuffer.
   */
  public byte[] byteArray() {
    byte[] result = new byte[index];
    System.arraycopy(array, 0, result, 0, index);
    return result;
  }

  /**
   * Returns the head of the array of this buffer as a byte array.
   * 
   * @param numberOfBytesToReturn
   *          the number of bytes to return from the array of this buffer
   * @return an byte array with with the contents of the head of the array of
   *         this buffer.
   * @throws IllegalArgumentException
   *           if numberOfBytesToReturn is a negative number
   * @throws IndexOutOfBoundsException
   *           if numberOfBytesToReturn is bigger than the number of bytes in
   *           the the array of this buffer
   */
  public byte[] head(int numberOfBytesToReturn) throws IllegalArgumentException, IndexOutOfBoundsException {
    if (numberOfBytesToReturn < 0) {
      throw new IllegalArgumentException("parameter must be non-negative number");
    }

    if (numberOfBytesToReturn == 0) {
      return new byte[0];
    }

    // Unlike clearHead, a request longer than the content throws instead of being shortened.
    if (numberOfBytesToReturn > length()) {
      throw new IndexOutOfBoundsException("numberOfBytesToReturn=" + numberOfBytesToReturn
              + " exceeds length()=" + length());
    }

    byte[] result = new byte[numberOfBytesToReturn];
    System.arraycopy(array, 0, result, 0, numberOfBytesToReturn);
    return result;
  }

  /**
   * Returns internal byte array of this instance. Note that changes to the
   * array returned by this method are visible to this instance.
   */
  public byte[] internalByteArrayForReadOnlyAccess() {
    // The array is usually longer than length(), and only its first length() bytes are valid. Any
    // growth replaces the array, so a held reference does not see later appends.
    return array;
  }

  @Override
  public Iterator<Byte> iterator() {
    return new Iterator<Byte>() {
      private int iteratorIndex = 0;

      @Override
      public boolean hasNext() {
        // This reads the live length, so bytes appended during iteration are also visited.
        return iteratorIndex < index;
      }

      @Override
      public Byte next() {
        return array[iteratorIndex++];
      }

      @Override
      public void remove() {
        // The byte to remove is the one next() returned last, so the iterator steps back onto it.
        iteratorIndex--;
        if (iteratorIndex + 1 < index) {
          System.arraycopy(array, iteratorIndex + 1, array, iteratorIndex, index - iteratorIndex - 1);
        }
        index--;

      }
    };
  }
}
