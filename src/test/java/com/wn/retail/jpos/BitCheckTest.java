/*
 * Tests BitCheck's single-bit checks, sets, resets and masks for each bit from 0 to 7. Four tables
 * of method references, indexed by bit number, let one loop cover all eight bits. A second test
 * covers the helpers that take a bit index, including the indices at and past the edges.
 */
package com.wn.retail.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitCheckTest {

  private interface BitTest {
    boolean test(byte byteValue);
  }

  private interface BitChange {
    byte apply(byte byteValue);
  }

  /**
   * Entry n of each table must be the method for bit n, because the loops look methods up by their
   * index.
   */
  private static final BitTest[] IS_SET = { BitCheck::isBit0Set, BitCheck::isBit1Set, BitCheck::isBit2Set,
      BitCheck::isBit3Set, BitCheck::isBit4Set, BitCheck::isBit5Set, BitCheck::isBit6Set, BitCheck::isBit7Set };
  private static final BitTest[] IS_NOT_SET = { BitCheck::isBit0NotSet, BitCheck::isBit1NotSet, BitCheck::isBit2NotSet,
      BitCheck::isBit3NotSet, BitCheck::isBit4NotSet, BitCheck::isBit5NotSet, BitCheck::isBit6NotSet,
      BitCheck::isBit7NotSet };
  private static final BitChange[] SET = { BitCheck::setBit0, BitCheck::setBit1, BitCheck::setBit2, BitCheck::setBit3,
      BitCheck::setBit4, BitCheck::setBit5, BitCheck::setBit6, BitCheck::setBit7 };
  private static final BitChange[] RESET = { BitCheck::resetBit0, BitCheck::resetBit1, BitCheck::resetBit2,
      BitCheck::resetBit3, BitCheck::resetBit4, BitCheck::resetBit5, BitCheck::resetBit6, BitCheck::resetBit7 };

  @Test
  public void eachBitIsCheckedSetResetAndMaskedAlone() {
    for (int n = 0; n < 8; n++) {
      final byte only = (byte) (1 << n);
      // For n = 3, only is 0x08 and allBut is 0xF7, so each check is tried with the bit alone and
      // with every other bit set.
      final byte allBut = (byte) ~only;

      assertTrue("bit " + n, IS_SET[n].test(only));
      assertFalse("bit " + n, IS_SET[n].test(allBut));
      assertTrue("bit " + n, IS_NOT_SET[n].test(allBut));
      assertFalse("bit " + n, IS_NOT_SET[n].test(only));
      assertEquals("bit " + n, only, SET[n].apply((byte) 0));
      assertEquals("bit " + n, (byte) 0xFF, SET[n].apply(allBut));
      assertEquals("bit " + n, allBut, RESET[n].apply((byte) 0xFF));
      // The int 0 is compared against the byte result through assertEquals(long, long), so the
      // byte is widened before the comparison.
      assertEquals("bit " + n, 0, RESET[n].apply(only));
      assertEquals("bit " + n, only, BitCheck.mask((byte) 0xFF, only));
      assertEquals("bit " + n, 0, BitCheck.mask(allBut, only));
    }
  }

  @Test
  public void bitmaskForEightIsEmptyAndOutOfRangeIsBitZero() {
    for (int n = 0; n < 8; n++) {
      final byte only = (byte) (1 << n);
      assertEquals("bit " + n, only, BitCheck.createBitmask(n));
      assertEquals("bit " + n, only, BitCheck.setBit((byte) 0, n));
      assertEquals("bit " + n, (byte) ~only, BitCheck.resetBit((byte) 0xFF, n));
    }
    // Index 8 gives an empty mask, so setBit and resetBit leave 0x55 unchanged.
    assertEquals(0, BitCheck.createBitmask(8));
    assertEquals(0x55, BitCheck.setBit((byte) 0x55, 8));
    assertEquals(0x55, BitCheck.resetBit((byte) 0x55, 8));

    // Indices 9 and -1 give bit 0's mask. That is why setting "bit 9" turns 0x40 into 0x41, and
    // resetting "bit -1" turns 0xFF into 0xFE.
    assertEquals(1, BitCheck.createBitmask(9));
    assertEquals(1, BitCheck.createBitmask(-1));
    assertEquals(0x41, BitCheck.setBit((byte) 0x40, 9));
    assertEquals((byte) 0xFE, BitCheck.resetBit((byte) 0xFF, -1));
  }
}
