/*
 * Fixes the results of ByteArrayConverter's byte-to-char conversions, hex and text dumps and int
 * reading, and of ByteHelper2's byte extractors and StringExtension.getAsciiBytes, with worked
 * values for each.
 */
package com.wn.retail.jpos113base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConvertersTest {

    @Test
    public void byteArrayAndStringConvertEachByteToTheSameCharValue() {
        final byte[] bytes = { 0x41, (byte) 0xE4, (byte) 0xFF };
        // Each byte maps to the char with the same unsigned value, so 0xE4 becomes ä and 0xFF
        // becomes ÿ; a length argument keeps only a prefix.
        assertEquals("A\u00e4\u00ff", ByteArrayConverter.byteArrayToStringConversion(bytes));
        assertEquals("A\u00e4", ByteArrayConverter.byteArrayToStringConversion(bytes, 2));
        assertArrayEquals(bytes, ByteArrayConverter.stringToByteArrayConversion("A\u00e4\u00ff"));
        assertArrayEquals(new byte[] { 0x41 }, ByteArrayConverter.stringToByteArrayConversion("A\u00e4", 1));
        assertNull(ByteArrayConverter.byteArrayToStringConversion(null));
        assertNull(ByteArrayConverter.stringToByteArrayConversion(null));
    }

    @Test
    public void hexStringsHaveTwoDigitsAndKeepWithinOffsetAndMaxLen() {
        // Negative bytes print as two unsigned hex digits: -1 gives 0xFF, not a sign-extended
        // value.
        assertEquals("0x0A", ByteArrayConverter.byteToHexString((byte) 10));
        assertEquals("0xFF", ByteArrayConverter.byteToHexString((byte) -1));

        final byte[] bytes = { 1, 2, 3 };
        // Each byte gets a leading space inside the brackets. Offset 1 with maxLen 10 is cut to
        // the two bytes left, and offset 3 at the end gives empty brackets.
        assertEquals("[ 0x01 0x02 0x03]", ByteArrayConverter.byteArrayToHexString(bytes));
        assertEquals("[ 0x01 0x02]", ByteArrayConverter.byteArrayToHexString(bytes, 2));
        assertEquals("[ 0x02 0x03]", ByteArrayConverter.byteArrayToHexString(bytes, 1, 10));
        assertEquals("[]", ByteArrayConverter.byteArrayToHexString(bytes, 3, 10));
        assertEquals("[null]", ByteArrayConverter.byteArrayToHexString(null));
        assertEquals("[null]", ByteArrayConverter.byteArrayToHexString(null, 0, 1));
    }

    @Test
    public void textStringsShowControlBytesAsDots() {
        final byte[] bytes = { 'x', 'a', 0x01, 0x1F, ' ', (byte) 0xE4 };
        // The range is offset 1 with five bytes: the bytes 0x01 and 0x1F show as dots, a space and
        // ä stay as they are, and true adds the quotes.
        assertEquals("\"a.. \u00e4\"", ByteArrayConverter.byteArrayToTextString(bytes, 1, 5, true));
        assertEquals("a.", ByteArrayConverter.byteArrayToTextString(bytes, 1, 2, false));

        // A limit shorter than the array ends the text with [..]; a limit equal to or beyond the
        // length shows the whole text with no marker.
        assertEquals("xa.[..]", ByteArrayConverter.byteArrayToPrefixText(bytes, 3));
        assertEquals("xa.. \u00e4", ByteArrayConverter.byteArrayToPrefixText(bytes, 6));
        assertEquals("xa.. \u00e4", ByteArrayConverter.byteArrayToPrefixText(bytes, 10));
        assertEquals("xa.. \u00e4", ByteArrayConverter.byteArrayToPrefixText(bytes));
    }

    @Test
    public void byteArrayToIntRightAlignsShortArraysAndReadsFourBytes() {
        // Short arrays are right-aligned, so {1,2} is 0x0102 = 258. A leading 0x80 in four bytes
        // gives Integer.MIN_VALUE, only the first four of five bytes are read, and an empty array
        // gives 0.
        assertEquals(258, ByteArrayConverter.byteArrayToInt(new byte[] { 1, 2 }));
        assertEquals(255, ByteArrayConverter.byteArrayToInt(new byte[] { (byte) 0xFF }));
        assertEquals(Integer.MIN_VALUE, ByteArrayConverter.byteArrayToInt(new byte[] { (byte) 0x80, 0, 0, 0 }));
        assertEquals(0x01020304, ByteArrayConverter.byteArrayToInt(new byte[] { 1, 2, 3, 4, 5 }));
        assertEquals(0, ByteArrayConverter.byteArrayToInt(new byte[0]));
    }

    @Test
    public void highAndLowByteAndAsciiBytes() {
        // highByte of 0x12345 takes bits 8 to 15, which is 0x23; lowByte of 0x1FF keeps 0xFF,
        // which is -1 as a signed byte.
        assertEquals(0x23, ByteHelper2.highByte(0x12345));
        assertEquals(-1, ByteHelper2.lowByte(0x1FF));
        // A character outside ASCII, such as ä, becomes '?'.
        assertArrayEquals(new byte[] { 'A', '?', 'z' }, StringExtension.getAsciiBytes("A\u00e4z"));
    }
}
