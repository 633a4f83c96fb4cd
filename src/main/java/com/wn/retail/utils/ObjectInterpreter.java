package com.wn.retail.utils;

/**
 * can convert an object to a string:<br>
 * if is a scalar type of Boolean, Integer, String --> something like: Boolean.TRUE,
 * Integer(42), String(Hello World), ...<br>
 * if is an array, all elements are printed together with the length of the array
 */
public final class ObjectInterpreter {
    
    /**
     * private constructor
     */
    private ObjectInterpreter () {
    }

    /**
     * public interface to this class, it recognices the different objects we can deal with.
     * @param arg argument to translate - may be a null object
     * @return String representing the arguments
     */
    public static String toString(Object arg) {
        StringBuilder sb = new StringBuilder();

        // Boolean[], Integer[] and String[] are also Object[], so their checks must stay ahead of
        // the Object[] branch or they would lose their typed format.
        if (arg instanceof Boolean) {
            sb.append(toString((Boolean) arg));
        } else if (arg instanceof Boolean[]) {
            sb.append(toString((Boolean[]) arg));
        } else if (arg instanceof boolean[]) {
            sb.append(toString((boolean[]) arg));
        } else if (arg instanceof Integer) {
            sb.append(toString((Integer) arg));
        } else if (arg instanceof Integer[]) {
            sb.append(toString((Integer[]) arg));
        } else if (arg instanceof int[]) {
            sb.append(toString((int[]) arg));
        } else if (arg instanceof byte[]) {
            sb.append(toString((byte[]) arg));
        } else if (arg instanceof String) {
            sb.append(toString((String) arg));
        } else if (arg instanceof String[]) {
            sb.append(toString((String[]) arg));
        } else if (arg instanceof Object[]) {
            // Each element goes back through this method, so nested arrays and mixed contents get
            // their own typed format, e.g. {1, null} gives "Object[len=2:Integer(1),NULL]".
            Object[] args = (Object[]) arg;
            if (args.length != 0) {
                sb.append("Object[len=").append(args.length).append(":");
                for (int i = 0; i < args.length; i++) {
                    // A comma goes before every element except the first, so the output has no
                    // trailing separator.
                    sb.append((i == 0) ? "" : ",");
                    if (args[i] == null) {
                        // A null element prints as a bare NULL rather than "Object(NULL)".
                        sb.append("NULL");
                    } else {
                        sb.append(toString(args[i]));
                    }
                }
                // Returns here because the closing bracket belongs only to the non-empty form; the
                // empty form is already complete.
                return sb.append("]").toString();
            } else {
                sb.append("Object[len=0]");
            }
        } else {
            // A null argument matches no instanceof check and ends up here as "Object(NULL)". Any
            // other type falls back to its own toString().
            sb.append("Object(").append((arg == null) ? "NULL" : arg.toString()).append(")");
        }
        return sb.toString();
    }

    /**
     * @param b boolean object
     * @return string representing the object
     */
    public static String toString(Boolean b) {
        if (b == null) {
            return "Boolean.NULL";
        } else if (b.booleanValue()) {
            return "Boolean.TRUE";
        } else {
            return "Boolean.FALSE";
        }

    }

    /**
     * @param b boolean array
     * @return a string representing the array
     */
    public static String toString(Boolean[] b) {
        if (b == null) {
            return "Boolean[].NULL";
        } else if (b.length == 0) {
            return "Boolean[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("Boolean[len=").append(b.length).append(":");
            for (int i = 0; i < b.length; i++) {
                sb.append((i == 0) ? "" : ",");
                if (b[i] == null) {
                    sb.append("NULL");
                } else if (b[i].booleanValue()) {
                    sb.append("TRUE");
                } else {
                    sb.append("FALSE");
                }
            }
            return sb.append("]").toString();
        }

    }

    /**
     * @param b boolean array
     * @return a string representing the array
     */
    public static String toString(boolean[] b) {
        if (b == null) {
            return "boolean[].NULL";
        } else if (b.length == 0) {
            return "boolean[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("boolean[len=").append(b.length).append(":");
            for (int i = 0; i < b.length; i++) {
                sb.append((i == 0) ? "" : ",");
                if (b[i]) {
                    sb.append("TRUE");
                } else {
                    sb.append("FALSE");
                }
            }
            return sb.append("]").toString();
        }

    }

    /**
     * @param i Integer
     * @return a string representing the object
     */
    public static String toString(Integer i) {
        if (i == null) {
            return "Integer.NULL";
        } else {
            // For example, 42 gives "Integer(42)".
            return new StringBuilder("Integer(").append(i).append(")").toString();
        }
    }

    /**
     * @param b Integer array
     * @return a string representing the array
     */
    public static String toString(Integer[] b) {
        if (b == null) {
            return "Integer[].NULL";
        } else if (b.length == 0) {
            return "Integer[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("Integer[len=").append(b.length).append(":");
            for (int i = 0; i < b.length; i++) {
                sb.append((i == 0) ? "" : ",");
                if (b[i] == null) {
                    sb.append("NULL");
                } else {
                    // Elements are printed as bare numbers without the Integer(...) wrapper, e.g.
                    // "Integer[len=2:1,NULL]".
                    sb.append(b[i]);
                }
            }
            return sb.append("]").toString();
        }
    }

    /**
     * @param b int array
     * @return a string representing the array
     */
    public static String toString(int[] b) {
        if (b == null) {
            return "int[].NULL";
        } else if (b.length == 0) {
            return "int[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("int[len=").append(b.length).append(":");
            for (int i = 0; i < b.length; i++) {
                sb.append((i == 0) ? "" : ",");
                sb.append(b[i]);
            }
            return sb.append("]").toString();

        }
    }

    /**
     * @param b byte array
     * @return a string representing the array
     */
    public static String toString(byte[] b) {
        if (b == null) {
            return "byte[].NULL";
        } else if (b.length == 0) {
            return "byte[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("byte[len=").append(b.length).append(":");
            for (int i = 0; i < b.length; i++) {
                sb.append((i == 0) ? "" : ",");
                // Bytes are printed as signed decimals, so 0xFF appears as -1.
                sb.append(b[i]);
            }
            return sb.append("]").toString();
        }
    }

    /**
     * @param s String
     * @return a string representing the object
     */
    public static String toString(String s) {
        if (s == null) {
            return "String.NULL";
        } else {
            return new StringBuilder("String(").append(s).append(")").toString();
        }
    }

    /**
     * @param s a String array
     * @return a string representing the object
     */
    public static String toString(String[] s) {
        if (s == null) {
            return "String[].NULL";
        } else if (s.length == 0) {
            return "String[len=0]";
        } else {
            StringBuilder sb = new StringBuilder("String[len=").append(s.length).append(":");
            for (int i = 0; i < s.length; i++) {
                sb.append((i == 0) ? "" : ",");
                if (s[i] == null) {
                    sb.append("NULL");
                } else {
                    // Inside arrays, strings are quoted, while a single String is wrapped as
                    // String(...).
                    sb.append("\"").append(s[i]).append("\"");
                }
            }
            return sb.append("]").toString();
        }
    }
}
