package com.wn.retail.jpos113base.utils;

import java.io.UnsupportedEncodingException;

/**
 * Small helper for converting Java {@link String}s into ASCII encoded byte arrays.
 */
public final class StringExtension {

    /**
     * Return this String as an array of bytes encoded with this String's characters and the encoding <i>ASCII</i>.
     * @param  message The String to convert
     * @return The resultant byte array
     * @throws RuntimeException if the <code>ASCII</code> is not supported which should not happen anyway
     */
    public static final byte[] getAsciiBytes(final String message) {
        try {
            // "ASCII" is an alias of US-ASCII, which every JVM must support. Characters above 127
            // are encoded as '?'.
            return message.getBytes("ASCII");
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


}
