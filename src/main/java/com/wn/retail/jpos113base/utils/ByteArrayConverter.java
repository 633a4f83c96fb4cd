package com.wn.retail.jpos113base.utils;

/**
 * Hilfsklasse f&uuml;r Konvertierung ByteArray &lt;-&gt; String.
 */
public final class ByteArrayConverter {

    /**
     * The array has zero length, so one shared instance cannot pass writes between callers.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = {};
    
    /** Konvertierung ByteArray nach String. Achtung - Potentieller Datenverlust! */
    public static String byteArrayToStringConversion(final byte[] byteArray) {
        if (byteArray == null) return null;
        return byteArrayToStringConversion(byteArray, byteArray.length);
    }

    
    /** Konvertierung ByteArray nach String. Achtung - Potentieller Datenverlust! */
    public static String byteArrayToStringConversion(final byte[] byteArray, final int length) {
        // length must not exceed byteArray.length. Each byte becomes the char with the same
        // unsigned value 0..255, which is the ISO 8859-1 mapping.
        StringBuffer conversionBuffer = new StringBuffer();

        for (int i=0; i<length; i++) {
            conversionBuffer.append((char)(byteArray[i] & 0xff));
        }

        return conversionBuffer.toString();
    }

    
    /** Konvertierung String nach ByteArray. Achtung - Potentieller Datenverlust! */
    public static byte[] stringToByteArrayConversion(final String string) {
        if (string == null) return null;
        return stringToByteArrayConversion(string, string.length());
    }


    /** Konvertierung String nach ByteArray. Achtung - Potentieller Datenverlust! */
    public static byte[] stringToByteArrayConversion(final String string, final int length) {
        byte[] conversionBuffer = new byte[length];

        for (int i=0; i<length; i++) {
            conversionBuffer[i] = (byte)(string.charAt(i) & 0xff);
        }

        return conversionBuffer;
    }
    
    

    /** 
     * Stellt das übergebenen Byte b als Hex-String mit führendem "0x" und feste Breite von 2 Zeichen dar.
     * @param b Byte
     * @return Hex-String
     */
    public static String byteToHexString(final byte b) {
        // The mask gives 0..255, which is one or two hex digits, and a single digit is padded. For
        // example, 10 gives "0x0A" and -1 gives "0xFF".
        String ret = Integer.toHexString(0xFF & b).toUpperCase();
        return (ret.length() == 1)
            ? "0x0" + ret : "0x" + ret;
    }

    
    /** 
     * Stellt die Bytes des Byte-Array b ab <code>offset</code> bis vor Index <code>maxLen</code> als Hex-Strings
     * mit führendem "0x" und feste Breite von jeweils 2 Zeichen dar.
     * @param b Byte-Array 
     * @param offset index des ersten zu stringifizierenden Byte
     * @param maxLen obere Grenze (exklusiv) des Index
     * @return Hex-Strings Form: <code>[ 0xXX 0xXX ...]</code>
     */
    public static String byteArrayToHexString(final byte [] b, final int offset, final int maxLen) {
        if (b == null) return "[null]";
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Output stops at whichever of b.length and maxLen comes first, and an offset at or past
        // that limit gives "[]". Example: {1,2,3} with offset 1 and maxLen 10 gives "[ 0x02
        // 0x03]".
        for (int i = offset; i < b.length  &&  i < maxLen; i++) { 
            sb.append(" ").append(byteToHexString(b[i]));
        }
        sb.append("]");
        return sb.toString();
    }
    
    
    /** 
     * Stellt die ersten <code>maxLen</code> Bytes des Byte-Array b als Hex-Strings mit führendem "0x" und feste Breite von jeweils 2 
     * Zeichen dar.
     * @param b Byte-Array 
     * @param maxLen Maximale Anzahl der Zeichen 
     * @return Hex-Strings Form: <code>[ 0xXX 0xXX ...]</code>
     */
    public static String byteArrayToHexString(final byte [] b, final int maxLen) {
        return byteArrayToHexString(b, 0, maxLen);
    }
    
    
    /** 
     * Stellt die Bytes des Byte-Array b als Hex-Strings mit führendem "0x" und feste Breite von jeweils 2 Zeichen dar.
     * @param b Byte-Array 
     * @return Hex-Strings Form: <code>[ 0xXX 0xXX ...]</code>
     */
    public static String byteArrayToHexString(final byte [] b) {
        return ((b == null)? "[null]" : byteArrayToHexString(b, b.length));
    }

   
    /** 
     * Stellt <code>len</code> Bytes des Byte-Array b ab <code>offset</code> als (String mit) Text dar, wobei
     * Zeichen kleiner 0x20 durch "." ersetzt werden.
     * @param b Byte-Array 
     * @param offset index des ersten darzustellenden Elements
     * @param len Anzahl der Zeichen 
     * @param returnQuotes wenn <code>true</code> wird der String in Anführungszeichen eingefasst  
     * @return Text-String
     */
    public static String byteArrayToTextString(final byte [] b, final int offset, final int len, final boolean returnQuotes) { 
        StringBuffer sb = new StringBuffer();
        if (returnQuotes) { 
            sb.append("\""); 
        }
        // Nothing is clamped here, so offset + len must lie within b or an
        // ArrayIndexOutOfBoundsException is thrown. Bytes 0x20..0xFF, including 0x7F, are kept as
        // ISO 8859-1 chars.
        for (int i = offset; i < offset + len; i++) {
            if ((b[i] & 0xFF) >= 0x20) {
                sb.append((char)(b[i] & 0xFF));
            } else {
                sb.append(".");
            }
        }
        if (returnQuotes) { 
            sb.append("\""); 
        }
        return sb.toString();
    }
       
   
    /** 
     * Konvertiert mit bis zu 4 Elementen belegtes byte-Array in die zugehörige 
     * integer-Zahl, wobei angenommen wird, dass eine belegte Anzahl Elemente den
     * wert rechts lückenlos zur byteArray-Länge belegen, linke unbelegte Elemente also
     * mit führenden '0' Werten belegt werden. 
     * @param b byte-Array bis 4 Byte (bis zu einem 32 Bit integer)
     * @return integer-Wert von byteArray
     */
    public static int byteArrayToInt(final byte [] b) {
        int       value = 0;
        final int len   = 4; 
        byte [] byteArray;
        
        // Short arrays are right-aligned: {0x01, 0x02} becomes 00 00 01 02, which is 258. Longer
        // arrays use only their first four bytes, and {0x80,0,0,0} gives Integer.MIN_VALUE.
        if (b.length < len) {     // links führende Nullen voranstellen
            byteArray = new byte[len];
            System.arraycopy(b, 0, byteArray, len - b.length, b.length);
        } else {                  // byte-Array copieren
            byteArray = new byte[b.length];
            System.arraycopy(b, 0, byteArray, 0, b.length);
        }

        for (int i = 0; i < len; i++) {
            final int shift = (len - 1 - i) * 8;
            value += (byteArray[i] & 0x0FF) << shift;
        }
        return value;
    }

    
    /** 
     * Stellt die Bytes des Byte-Array als (String mit) Text dar, wobei
     * Zeichen kleiner 0x20 durch "." ersetzt werden.
     * @param bytes Byte-Array 
     * @return Text-String
     */   
    public static String byteArrayToPrefixText(final byte [] bytes) {
        return byteArrayToPrefixText(bytes, bytes.length);
    }
    

    /**
     * Stellt die ersten maximal <code>maxLength</code> Bytes des {@link #byteArrayToTextString(byte[], int, int, boolean) Byte-Array als (String 
     * mit) Text dar}. Ist die L&auml;nge des Parameters <code>bytes</code> gr&ouml;&szlig;er <code>maxLength</code>
     * werden die nicht angezeigten Elemente durch ein Suffix <code>[..]</code> gekennzeichnet.
     */
    public static String byteArrayToPrefixText(final byte [] bytes, final int maxLength) {
        int len = maxLength;
        // len is the smaller of the two lengths, and "[..]" is added only when bytes were cut.
        // Example: 5 bytes with maxLength 3 give three chars plus "[..]".
        if (bytes.length < maxLength) {
            len = bytes.length;
        }
        final String text = byteArrayToTextString(bytes, 0, len, false);
        if (bytes.length <= maxLength) {
            return text;
        } else {
            return text + "[..]";
        }
    }

}
