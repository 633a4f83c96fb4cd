package com.wn.retail.jpos;

/**
 * Class with functionality to set, check, reset and mask bits for a byte
 * value. The bit numbering follows the convention of LSB == bit0 and MSB ==
 * bit7
 */
public final class BitCheck {
  public static final byte MASK_BIT0 = 0x01;
  public static final byte MASK_BIT1 = 0x02;
  public static final byte MASK_BIT2 = 0x04;
  public static final byte MASK_BIT3 = 0x08;
  public static final byte MASK_BIT4 = 0x10;
  public static final byte MASK_BIT5 = 0x20;
  public static final byte MASK_BIT6 = 0x40;
  /**
   * 0x80 does not fit in a signed byte, so the cast is needed. The stored value is -128.
   */
  public static final byte MASK_BIT7 = (byte) 0x80;

  /**
   * Masks the byte 'byteValue' using the byte 'mask'. Bitwise AND is used.
   * 
   * @param byteValue
   * @param mask
   * @return the masked byte
   */
  public static final byte mask(byte byteValue, byte mask) {
    // Masking each operand with 0xff keeps the sign bit from spreading into the int result. The
    // AND of two 8-bit values always fits back into a byte.
    return (byte) ((byteValue & 0xff) & (mask & 0xff));
  }

  /**
   * Checks whether bit0 of the input byte is logically set (to 1). Example:
   * <code>isBit0Set(0x04) == false</code> <code>isBit0Set(0x05) == true</code>
   * 
   * @see isBit1Set(), isBit2Set()
   */
  public static final boolean isBit0Set(byte byteValue) {
    return mask(byteValue, MASK_BIT0) == MASK_BIT0;
  }

  /**
   * Checks whether bit1 of the input byte is logically set (to 1). Example:
   * isBit1Set(0x06) == false isBit1Set(0x07) == true
   * 
   * @see isBit0Set(), isBit2Set()
   */
  public static final boolean isBit1Set(byte byteValue) {
    return mask(byteValue, MASK_BIT1) == MASK_BIT1;
  }

  public static final boolean isBit2Set(byte byteValue) {
    return mask(byteValue, MASK_BIT2) == MASK_BIT2;
  }

  public static final boolean isBit3Set(byte byteValue) {
    return mask(byteValue, MASK_BIT3) == MASK_BIT3;
  }

  public static final boolean isBit4Set(byte byteValue) {
    return mask(byteValue, MASK_BIT4) == MASK_BIT4;
  }

  public static final boolean isBit5Set(byte byteValue) {
    return mask(byteValue, MASK_BIT5) == MASK_BIT5;
  }

  public static final boolean isBit6Set(byte byteValue) {
    return mask(byteValue, MASK_BIT6) == MASK_BIT6;
  }

  public static final boolean isBit7Set(byte byteValue) {
    // mask returns -128 when bit7 is set, and MASK_BIT7 is also -128 once both are widened to int,
    // so they match. Comparing with the int literal 0x80 (128) would never match.
    return mask(byteValue, MASK_BIT7) == MASK_BIT7;
  }

  /**
   * Checks whether bit0 of the input byte is logically NOT set (logically 0).
   * Example: isBit0NotSet(0x04) == true isBit0NotSet(0x05) == false
   * 
   * @see isBit1NotSet(), isBit2NotSet()
   */
  public static final boolean isBit0NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT0) == 0x00;
  }

  /**
   * Checks whether bit1 of the input byte is logically NOT set (logically 0).
   * Example: isBit1NotSet(0x06) == true isBit1NotSet(0x07) == false
   * 
   * @see isBit0NotSet(), isBit2NotSet()
   */
  public static final boolean isBit1NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT1) == 0x00;
  }

  public static final boolean isBit2NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT2) == 0x00;
  }

  public static final boolean isBit3NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT3) == 0x00;
  }

  public static final boolean isBit4NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT4) == 0x00;
  }

  public static final boolean isBit5NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT5) == 0x00;
  }

  public static final boolean isBit6NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT6) == 0x00;
  }

  public static final boolean isBit7NotSet(byte byteValue) {
    return mask(byteValue, MASK_BIT7) == 0x00;
  }

  /**
   * Sets the bit at bit index bitNumber. Bit numbering is done with bit0 being
   * the least significant bit. No change is made if bitNumber is 8; for any
   * other bitNumber outside 0 <= bitNumber <= 7 bit0 is set.
   */
  static byte setBit(byte byteValue, int bitNumber) {
    byte bitMask = createBitmask(bitNumber);
    // A zero mask, which bitNumber 8 produces, returns byteValue unchanged.
    return (byte) ((byteValue & 0xff) | (bitMask & 0xff));
  }

  /**
   * Resets the bit at bit index bitNumber. Bit numbering is done with bit0
   * being the least significant bit. No change is made if bitNumber is 8; for
   * any other bitNumber outside 0 <= bitNumber <= 7 bit0 is reset.
   */
  static byte resetBit(byte byteValue, int bitNumber) {
    byte bitMask = createBitmask(bitNumber);
    // ~ works on the widened int, so the 0xff mask keeps only the low 8 bits of the inverse.
    // Example: bitMask 0x04 gives ~bitMask 0xFFFFFFFB, which becomes 0xFB after masking.
    return (byte) ((byteValue & 0xff) & (~bitMask & 0xff));
  }

  /**
   * Creates a bitmask with exactly one bit set. Bit0 is the least significant
   * bit. If bitNumber is within the range 0 - 7 inclusive, then the result is
   * the masks forms 2^bitnumber. If bitNumber is 8, then 0 is returned. If
   * bitNumber is outside the range 0 - 8, then 1 is returned.
   */
  public static byte createBitmask(int bitNumber) {
    byte bitmask = 0x01;
    if ((bitNumber >= 0) && (bitNumber <= 8)) {
      // Shifting 1 by 8 gives 0x100, whose low byte is 0, so bitNumber 8 yields an empty mask.
      // Values outside 0..8 skip the shift and keep the initial bit0 mask.
      bitmask = (byte) ((bitmask & 0xff) << bitNumber);
    }
    return bitmask;
  }

  /**
   * Logically sets bit0 of the input parameter byteValue and returns the byte
   * with bit0 set and all other bits unchanged. Bit0 is the LSB, bit7 is the
   * MSB.
   * 
   * @return Same as <code>(byte) (byteValue | 0x01)</code>
   */
  public static byte setBit0(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT0);
  }

  /**
   * Logically sets bit1 of the input parameter byteValue and returns the byte
   * with bit1 set and all other bits unchanged. Bit1 is the 2nd LSB, bit7 is
   * the MSB.
   * 
   * @return Same as <code>(byte) (byteValue | 0x02)</code>
   */
  public static byte setBit1(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT1);
  }

  public static byte setBit2(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT2);
  }

  public static byte setBit3(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT3);
  }

  public static byte setBit4(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT4);
  }

  public static byte setBit5(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT5);
  }

  public static byte setBit6(byte byteValue) {
    return (byte) ((byteValue & 0xff) | MASK_BIT6);
  }

  public static byte setBit7(byte byteValue) {
    // MASK_BIT7 widens to 0xFFFFFF80. The extra high bits drop out in the byte cast, so only bit7
    // is added.
    return (byte) ((byteValue & 0xff) | MASK_BIT7);
  }

  /**
   * Logically resets bit0 of the input parameter byteValue and returns the byte
   * with bit0 reset and all other bits unchanged. Bit0 is the LSB, bit7 is the
   * MSB.
   * 
   * @return Same as <code>(byte) (byteValue & 0xfe)</code>
   */
  public static byte resetBit0(byte byteValue) {
    // ~MASK_BIT0 is the int 0xFFFFFFFE. The byte cast drops the sign-extended upper bits of
    // byteValue, so the result equals byteValue & 0xfe.
    return (byte) (byteValue & (~MASK_BIT0));
  }

  /**
   * Logically resets bit1 of the input parameter byteValue and returns the byte
   * with bit1 reset and all other bits unchanged. Bit1 is the 2nd LSB, bit7 is
   * the MSB.
   * 
   * @return Same as <code>(byte) (byteValue & 0xfd)</code>
   */
  public static byte resetBit1(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT1));
  }

  public static byte resetBit2(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT2));
  }

  public static byte resetBit3(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT3));
  }

  public static byte resetBit4(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT4));
  }

  public static byte resetBit5(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT5));
  }

  public static byte resetBit6(byte byteValue) {
    return (byte) (byteValue & (~MASK_BIT6));
  }

  public static byte resetBit7(byte byteValue) {
    // MASK_BIT7 widens to 0xFFFFFF80, so its complement is 0x7F. This clears bit7 and keeps bits 0
    // to 6.
    return (byte) (byteValue & (~MASK_BIT7));
  }

}
