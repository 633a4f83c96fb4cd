package com.wn.retail.jpos113base.utils;

/**
 * Conversion methods for data types - see {@link #highByte(int)}, {@link #lowByte(int)}.
 */
public final class ByteHelper2 {

    /**
     * This method calculates the high byte of an integer value.
     * 
     * @param integerValue Integer value.
     * 
     * @return High byte of integer value.
     */
    public static byte highByte(final int integerValue) {
        // This returns bits 8..15 only and drops higher bits, so 0x12345 gives 0x23.
        return (byte) ((integerValue >>> 8) & 0xFF);
    }

    
    /**
     * This method calculates the low byte of an integer value.
     * 
     * @param integerValue Integer value.
     * 
     * @return Low byte of integer value.
     */
    public static byte lowByte(final int integerValue) {
        // This keeps bits 0..7, so 0x1FF gives (byte)0xFF, which is -1.
        return (byte) (integerValue & 0xFF);
    }
 
        
} // class ByteHelper2
