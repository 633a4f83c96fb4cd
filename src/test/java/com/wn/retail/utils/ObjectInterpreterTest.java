/*
 * Fixes the text form from ObjectInterpreter.toString: Boolean, Integer and String values get
 * forms of their own, other values fall back to Object(...), and arrays show their length and then
 * their elements, with NULL for nulls.
 */
package com.wn.retail.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectInterpreterTest {

    private static String text(Object arg) {
        return ObjectInterpreter.toString(arg);
    }

    @Test
    public void scalarsAndNull() {
        assertEquals("Boolean.TRUE", text(Boolean.TRUE));
        assertEquals("Boolean.FALSE", text(Boolean.FALSE));
        assertEquals("Integer(42)", text(42));
        assertEquals("String(Hello World)", text("Hello World"));
        // Long has no form of its own, so 7L prints through the Object fallback.
        assertEquals("Object(7)", text(7L));
        assertEquals("Object(NULL)", text(null));
    }

    @Test
    public void typedArraysListTheirElements() {
        assertEquals("Boolean[len=3:TRUE,NULL,FALSE]", text(new Boolean[] { true, null, false }));
        assertEquals("boolean[len=2:TRUE,FALSE]", text(new boolean[] { true, false }));
        assertEquals("Integer[len=2:1,NULL]", text(new Integer[] { 1, null }));
        assertEquals("int[len=2:1,-2]", text(new int[] { 1, -2 }));
        assertEquals("byte[len=2:-1,2]", text(new byte[] { -1, 2 }));
        // Elements of a String array are quoted, unlike a lone String inside String(...).
        assertEquals("String[len=2:\"a\",NULL]", text(new String[] { "a", null }));

        // An empty array shows only its length, with no colon.
        assertEquals("Boolean[len=0]", text(new Boolean[0]));
        assertEquals("boolean[len=0]", text(new boolean[0]));
        assertEquals("Integer[len=0]", text(new Integer[0]));
        assertEquals("int[len=0]", text(new int[0]));
        assertEquals("byte[len=0]", text(new byte[0]));
        assertEquals("String[len=0]", text(new String[0]));
    }

    @Test
    public void objectArraysFormatEachElementAndNest() {
        // Elements of an Object array are formatted in full again, so a nested array appears as
        // Object[...] inside the outer list.
        assertEquals("Object[len=4:Integer(1),NULL,Object[len=1:String(x)],Object[len=0]]",
                text(new Object[] { 1, null, new Object[] { "x" }, new Object[0] }));
    }
}
