package com.wn.retail.jpos113base.utils;

/**
 * Reads attributes from the manifest of the jar containing a given class, falling back to its superclass.
 */
public final class WNManifestReader {

    /**
     * The revision number that is updated by SVN when the file is committed
     */
    public static final String SVN_REVISION = "$Revision: 18461 $";

    /**
     * The date when the file was last changed (i.e. the date of the commit)
     */
    public static final String SVN_DATE = "$LastChangedDate:: 2014-10-21 17:25:37#$";

    /**
     * activate debug code
     */
    static boolean debug = false;

    static {
        try {
            /** read Flag */
            debug = Boolean.getBoolean("WNJavaPOS.debug");
        } catch (SecurityException s) {
            /* SecurityException is thrown when there is no access to
             * getProperty or getBoolean. We just ignore it, because
             * that is not a critical error.
             */
        }
    }


    /**
     * Bildet aus dem übergebenen Key und der Klassendefinition des übergebenen
     * Objekts ein Kriterium, dessen Inhalt aus dem Manifest der in der Klasse
     * referenzierten jar-Datei ausgelesen wird.
     *
     * @param myClass          Klasse des Objekts, aus dem die Jarinformation entnommen werden soll.
     * @param attributeKeyName Schlüssel.
     * @return Inhalt aus dem Attribut-Schlüssel des Manifests der jar-Datei.
     */
    private static final String readAttributesValue(final Class<?> myClass, final String attributeKeyName) {
        /*deprecated!*/return ManifestReader.getAttributesValue(myClass, attributeKeyName);
    }


    /**
     * This is a convenience helper method that calls and returns the result of the method readAttributesValue. But if
     * no result is returned from readAttributesValue (the String is empty) it's tried once again but this time with
     * the superclass of the given myClass.
     */
    public static final String getAttributesValue(final Class<?> myClass, final String attributeKeyName) {
        String result = readAttributesValue(myClass, attributeKeyName);
        // An empty result retries once, one level up only, so a subclass from another jar can take
        // the attribute from its parent's manifest.
        if (result.length() == 0) result = readAttributesValue(myClass.getSuperclass(), attributeKeyName);
        return result;
    }


    /**
     * Returns the <i>Device Service Version</i> attribute read from the jar's manifest.
     * Empty Strings and values that can't be parsed as non-negative integers are treated as error,
     * message will be printed if debugging is enabled.
     *
     * @return JPOS version 1.13.Xxx where Xxx is derived from Device-Service-Version in jar's manifest modulo 1000
     */
    public static final int getDeviceServiceVersion(final Class<?> myClass) {
        // The version is encoded as major*1000000 + minor*1000 + build, so 1.13 gives 1013000.
        // Example: Device-Service-Version "12345" gives build 345 and a result of 1013345.
        int serviceVersion = 1013000;//Xxx yet to be added---jpos version = 1.13.Xxx
        int build = 999; //xxx yet to be determined
        String dsVersion = getAttributesValue(myClass, "Device-Service-Version");
        if (dsVersion.length() != 0) {
            try {
                // Only the last three digits of the number are kept.
                build = Integer.parseInt(dsVersion) % 1000;
            } catch (final NumberFormatException nfe) {
                if (debug)
                    System.out.println("DeviceServiceVersion could not be determined as build version read from jar's manifest is" +
                            " not an integer - 1.13.999 is used instead: " + nfe.getMessage());
                build = 999;
            }
            // Java's % keeps the sign of the dividend, so "-5" gives -5 and falls back to 999
            // here.
            if (build < 0) {
                if (debug)
                    System.out.println("DeviceServiceVersion could not be determined" +
                            " from jar's manifest as empty string is returned - 1.13.999 is used instead");
                build = 999;
            }
        } else if (debug) {
            System.out.println("DeviceServiceVersion could not be determined" +
                    " from jar's manifest as empty string is returned - 1.13.999 is used instead");
        }
        serviceVersion += build;
        return serviceVersion;
    }

} // class
