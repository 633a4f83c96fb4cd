package com.wn.retail.jpos113base.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Reads main attributes from the manifest of the jar (or classes directory) that contains a given class.
 */
@Deprecated
public final class ManifestReader {

    /** The revision number that is updated by SVN when the file is committed */
    public static final String SVN_REVISION = "$Revision: 826 $";

    /** The date when the file was last changed (i.e. the date of the commit) */
    public static final String SVN_DATE = "$LastChangedDate:: 2009-04-15 11:39:00#$";

    /** activate debug code */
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


    /** Internal cache for manifest files: Map container -> manifest main attributes. container is the URL of the jar or the directory part of the target/classes dir sometimes used in development scenarios. */
    private static final Map<String, Attributes> manifestAttributesCache = new ConcurrentHashMap<String, Attributes>();

    /**
     * Bildet aus dem übergebenen Key und der Klassendefinition des übergebenen
     * Objekts ein Kriterium, dessen Inhalt aus dem Manifest der in der Klasse
     * referenzierten jar-Datei ausgelesen wird.
     *
     * @param myClass          Klasse des Objekts, aus dem die Jarinformation entnommen werden soll.
     * @param attributeKeyName Schlüssel.
     * @return Inhalt aus dem Attribut-Schlüssel des Manifests der jar-Datei, oder ein leerer String, falls nicht gefunden.
     */
    public static final String getAttributesValue(final Class<?> myClass, final String attributeKeyName) {
        try {
            // The code source location string is the cache key, so all classes from one jar share
            // a single entry. Any exception on the way is caught below and yields "".
            final String classContainer = myClass.getProtectionDomain().getCodeSource()
                    .getLocation().toString();
            readManifestAttributesToCacheFor(classContainer);
            final Attributes mainAttributes = manifestAttributesCache.get(classContainer);

            // readManifestAttributesToCacheFor either stores an entry or throws, so null is not
            // expected here.
            if (mainAttributes == null) {
                if (debug) {
                    System.err.println(ManifestReader.class.getSimpleName()
                            + ".readAttributesValue('" + myClass.getName()
                            + "'): fatal programming error - manifest main attributes not found in the cache for "
                            + classContainer);
                }

                return "";
            }

            final Attributes.Name keyName = new Attributes.Name(attributeKeyName);

            // A missing key yields "" rather than null. WNManifestReader relies on the empty
            // string to trigger its superclass retry.
            if (!mainAttributes.containsKey(keyName)) {
                if (debug) {
                    System.err.println(ManifestReader.class.getSimpleName()
                            + ".readAttributesValue('" + myClass.getName()
                            + "'): the key '" + attributeKeyName + "' was not found in manifest file of " + classContainer);
                }

                return "";
            }

            return mainAttributes.getValue(keyName);
        } catch (Exception e) {
            if (debug) {
                System.err.println(ManifestReader.class.getSimpleName()
                        + " ERROR trying to read manifest for " + myClass.getName());
                e.printStackTrace();
            }

            return "";
        }
    }


    private static void readManifestAttributesToCacheFor(String classContainer)
            throws MalformedURLException, IOException {
        // The outer check skips locking once the entry is cached. The inner check keeps two
        // threads from reading the same manifest twice.
        if (!manifestAttributesCache.containsKey(classContainer)) {
            synchronized (manifestAttributesCache) {
                if (!manifestAttributesCache.containsKey(classContainer)) {
                    // The "jar:" URL addresses the entry inside the archive. For example,
                    // file:/opt/a.jar gives jar:file:/opt/a.jar!/META-INF/MANIFEST.MF.
                    URL manifestUrl = new URL("jar:" + classContainer
                            + "!/META-INF/MANIFEST.MF");

                    InputStream manifestIn;
                    try {
                        manifestIn = manifestUrl.openStream();
                    } catch (IOException ioe) {
                        // one possible reason to go here is that the container is a non-jar directory
                        try {
                            // This is the fallback for a plain classes directory. If it also
                            // fails, the first exception is rethrown so the jar failure is what
                            // gets reported.
                            manifestIn = new URL(classContainer + "/META-INF/MANIFEST.MF")
                                    .openStream();
                        } catch (IOException ioeForFileAccess) {
                            throw ioe;// original IOException
                        }
                    }

                    try {
                        Manifest manifest = new Manifest(manifestIn);
                        // Only successful reads are cached. A failure throws before put, so the
                        // next call tries again.
                        manifestAttributesCache.put(classContainer, manifest
                                .getMainAttributes());
                    } finally {
                        try {
                            // Closing in finally releases the stream even when the Manifest
                            // constructor throws. Close errors are ignored.
                            manifestIn.close();
                        } catch (IOException ioeIgnored) {
                            // ignore
                        }
                    }
                }
            }
        }
    }
}
