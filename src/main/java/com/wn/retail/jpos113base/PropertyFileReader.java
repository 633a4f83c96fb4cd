package com.wn.retail.jpos113base;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * This class makes different attempts to read the jpos properties file. It tries multiple
 * ways to read it depending on the setup found. <br/>
 * <p/>
 * The algorithm to find the configuration property file of some <code>filename</code> has the following order:
 * <p/>
 * <ul>
 * <li> remote via HTTP from <code>http://&lt;NetPOS.server&gt;/NetPOS/&lt;NetPOS.client&gt;/</code>
 * <li> remote via HTTP from <code>http://&lt;NetPOS.server&gt;/NetPOS/common/</code>
 * <li> user's home directory (java property <code>user.home</code>)
 * <li> any location of the classpath found with {@link Class#getResourceAsStream(String)}
 * <li> JRE lib directory (java property <code>java.home</code> + <code>/lib</code>)
 * <li> user's home directory with the legacy file names <code>_jpos.pro</code> and <code>_trace.pro</code>
 * </ul>
 * <p/>
 * On success the results are printed if debug mode is activated.
 */
public class PropertyFileReader {

    /** The revision number that is updated by SVN when the file is committed */
    public static final String SVN_REVISION = "$Revision: 7027 $";

    /** The date when the file was last changed (i.e. the date of the commit) */
    public static final String SVN_DATE = "$LastChangedDate:: 2011-11-03 13:12:05#$";

    /** The version of this code */
    public static final String VERSION = "1.6.2";

    /** activate debug code */
    public static boolean debug = false;

    /** Prefix for all debugging messages. */
    private static final String NAME = "WNJavaPOS-PropertyFileReader: ";

    /** Operating System name or <code>null</code> if not found in system properties */
    private static String osName = null;

    static {
        // The flag and the OS name are read once at class load. A SecurityException leaves debug
        // false and osName null, and getPropertyNameForOS then returns the plain property.
        try {
            debug = Boolean.getBoolean("WNJavaPOS.debug");

            osName = System.getProperty("os.name");
            if (osName != null) {
                // The name is upper-cased once here because getPropertyNameForOS matches it with
                // indexOf against the upper-cased OS part of each entry.
                osName = osName.toUpperCase();
            }
        } catch (SecurityException s) {
            /* SecurityException is thrown when there is no access to
             * getProperty or getBoolean. We just ignore it, because
             * that is not a critical error.
             */
        }
    }


    /** no instances needed, its just a static utility thing */
    private PropertyFileReader() {
        super();
    }


    /**
     * Reads some properties file from various locations and parses it.
     * It uses this method {@link #getPropertiesStream(String)} to find the file
     * and returns a parsed <code>Properties</code> object.
     *
     * @param propertyFileName the property file name
     *
     * @return the parsed properties object
     */
    public static Properties readProperties(String propertyFileName) throws Exception {
        /* read database-config properties file */
        InputStream fis = getPropertiesStream(propertyFileName);

        if (fis == null) {
            throw new Exception("propertyfile: " + propertyFileName + " not found!");
        }

        // Properties.load reads the stream as ISO 8859-1, whichever source supplied it.
        Properties Pjpos = new Properties();
        try {
            Pjpos.load(fis);
        } finally {
            fis.close();
        }
        return Pjpos;
    }


    /**
     * Tries to find and read the properties file with the given file name.
     * It tries multiple paths and methods to find the file.
     * See class header comment for details.
     *
     * @param propertyFileName the property file name
     *
     * @return an input stream to the properties file
     */
    public static InputStream getPropertiesStream(String propertyFileName) throws Exception {
        // found gates every later block, so the first source that opens wins even if later sources
        // also have the file. The order of the blocks is the lookup priority.
        boolean found = false;
        InputStream fis = null;

        /* read in all possible locations: */

        if (debug) {
            System.out.println(NAME + " Version : " + VERSION);
            System.out.println(NAME + " System Properties are:\n");
            System.getProperties().list(System.out);
        }

        /* read from URL in server and client and subdirectory */
        if (found == false) {
            String ServerName = System.getProperty("NetPOS.server"); /* get server name */
            String ClientName = System.getProperty("NetPOS.client"); /* get client name */

            if ((ServerName != null) && (ClientName != null)) {
                String propertiesFile = "http://" +
                        ServerName + "/NetPOS/" + ClientName + "/" + propertyFileName; /* properti file name to read */

                if (debug) {
                    System.out.println(NAME + " trying to read remote from '" + propertiesFile + "'");
                }

                URL u = null;
                /* try to get the URL */
                try {
                    u = new URL(propertiesFile);
                } catch (MalformedURLException m) {
                    if (debug) {
                        System.out.println(NAME + "URL '" + propertiesFile + "' is an invalid URL ");
                    }
                }

                /* if URL valid: try to connect */
                try {
                    if (u != null) {
                        // Only a successful openStream counts as found. An IOException moves on to
                        // the next source, and a malformed URL leaves u null and falls through
                        // without output unless debug is set.
                        fis = new BufferedInputStream(u.openStream());
                        found = true;

                        if (debug) {
                            System.out.println(NAME + " read ok");
                        }
                    }
                } catch (IOException I) {
                    /* no value, cannot read value from given URL */
                    if (debug) {
                        System.out.println(NAME + " cannot open URL '" + propertiesFile + "', no connection.");
                    }
                }
            }
        }

        /* read from URL in server and client and subdirectory common */
        if (found == false) {
            String ServerName = System.getProperty("NetPOS.server"); /* get server name */

            if (ServerName != null) {
                // This is the same lookup under the shared "common" directory. It comes second, so
                // a client-specific file takes precedence.
                String propertiesFile = "http://" +
                        ServerName + "/NetPOS/" + "common" + "/" + propertyFileName; /* properti file name to read */

                if (debug) {
                    System.out.println(NAME + " trying to read remote from '" + propertiesFile + "'");
                }

                URL u = null;
                /* try to get the URL */
                try {
                    u = new URL(propertiesFile);
                } catch (MalformedURLException m) {
                    if (debug) {
                        System.out.println(NAME + " URL '" + propertiesFile + "' is an invalid URL ");
                    }
                }

                /* if URL valid: try to connect */
                try {
                    if (u != null) {
                        fis = new BufferedInputStream(u.openStream());
                        found = true;

                        if (debug) {
                            System.out.println(NAME + " read ok");
                        }
                    }
                } catch (IOException I) {
                    /* no value, cannot read value from given URL */
                    if (debug) {
                        System.out.println(NAME + " cannot open URL '" + propertiesFile + "', no connection.");
                    }
                }
            }
        }

        /* read from <user.home> directory */
        if (found == false) {
            String HomePath = System.getProperty("user.home");

            if (HomePath != null) {
                // A forward slash is used as the separator on every platform. FileInputStream
                // accepts it on Windows as well.
                String propertiesFile = HomePath + "/" + propertyFileName; /* properti file name to read */

                if (debug) {
                    System.out.println(NAME + "  trying to read from '" + propertiesFile + "'");
                }

                try {
                    // Any exception, whether a missing file or denied access, only moves on to the
                    // next source.
                    fis = new FileInputStream(propertiesFile);
                    found = true;

                    if (debug) {
                        System.out.println(NAME + "  read ok");
                    }
                } catch (Exception x) {
                    if (debug) {
                        System.out.println(NAME + " user.home does not exist or property file does" +
                                " not exist in <user.home> (file is '" + propertiesFile +
                                "')");
                    }
                }
            }
        }

        /* read from classpath (either JAR-files or environment: directory without slash) */
        if (found == false) {
            if (debug) {
                System.out.println(NAME + "  trying to read JAR files and classpath directories for '" + propertyFileName + "'");
            }

            try {
                // A name without a leading slash is resolved relative to this class's package
                // com/wn/retail/jpos113base. The retry below with "/" searches the classpath root.
                fis = PropertyFileReader.class.getResourceAsStream(propertyFileName);

                // The length check keeps charAt(0) from failing on an empty name. An empty name is
                // tried only relative to the package.
                if ((fis == null)
                        && (propertyFileName.length() > 0)
                        && (propertyFileName.charAt(0) != '/')) {
                    if (debug) {
                        System.out.println(NAME + "  trying to read JAR files and classpath directories for '/" + propertyFileName + "'");
                    }

                    /* now try with slash at beginning */
                    fis = PropertyFileReader.class.getResourceAsStream("/" + propertyFileName);
                }

                if (fis != null) {
                    found = true;

                    if (debug) {
                        System.out.println(NAME + "  read from JAR/classpath ok");
                    }
                }
            } catch (Exception x) {
                if (debug) {
                    System.out.println(NAME + " propertyfile " + propertyFileName + " does not exist in classpath.\n");
                }
            }
        }

        /* read from <java.home> directory */
        if (found == false) {
            String javaHomePath = System.getProperty("java.home");

            if (javaHomePath != null) {
                // The JRE lib directory is checked after user.home and the classpath, so a copy in
                // either of those overrides it.
                String propertiesFile = javaHomePath + "/lib/" + propertyFileName; /* properti file name to read */

                if (debug) {
                    System.out.println(NAME + " trying to read from '" + propertiesFile + "'");
                }

                try {
                    fis = new FileInputStream(propertiesFile);
                    found = true;

                    if (debug) {
                        System.out.println(NAME + "  read ok");
                    }
                } catch (Exception x) {
                    if (debug) {
                        System.out.println(NAME + " java.home does not exist or property file does" +
                                " not exist in <java.home> (file is '" + propertiesFile +
                                "')");
                    }
                }
            }
        }

        /* read from <user.home> directory */
        if (found == false) {
            String userHomePathForFile = System.getProperty("user.home");

            if (userHomePathForFile != null) {
                /* map the standard property file names to their legacy short names */
                String propertyFileNameJavaPC = null;

                // Only these two names have a legacy short form. Any other name is retried under
                // user.home unchanged, which repeats the earlier user.home attempt.
                if (propertyFileName.equals("com.wn.retail.jpos.properties")) {
                    propertyFileNameJavaPC = "_jpos.pro";
                } else if (propertyFileName.equals("com.wn.retail.util.trace.properties")) {
                    propertyFileNameJavaPC = "_trace.pro";
                }

                if (propertyFileNameJavaPC == null) {
                    propertyFileNameJavaPC = propertyFileName;
                }

                String propertiesFile = userHomePathForFile + "/" + propertyFileNameJavaPC;

                if (debug) {
                    System.out.println(NAME + " trying to read from '" + propertiesFile + "'");
                }

                try {
                    fis = new FileInputStream(propertiesFile);
                    found = true;
                } catch (Exception x) {
                    if (debug) {
                        System.out.println(NAME + " user.home does not exist or property file does" +
                                " not exist in <user.home> (path is '" + propertiesFile +
                                "')");
                    }
                }
            }
        }

        // Absence is reported by throwing, not by returning null. The returned stream belongs to
        // the caller, who must close it.
        if (found == false) {
            throw new Exception("property file not found");
        }

        if (debug) {
            System.out.println(NAME + " property file reading was ok");
        }

        return fis;
    }


    /** read a platform specific property.
     * If the operating system name is unknown, the plain property <code>name</code> is returned.
     * Otherwise the entries <code>name.os1</code> to <code>name.os9</code> are read in order
     * (stopping at the first missing one), each of the form: <pre>
     * mystring.os1=Windows, 3
     * mystring.os2=Linux, 4
     * mystring.os3=AIX, 5    (whitespace around the comma is ignored)
     * </pre>
     *
     * The part before the comma is compared case-insensitively with the operating
     * system name; on the first match the trimmed part after the comma is returned.
     *
     * @param P the properties where the property names are looked up
     * @param name Name of property without os addition.
     *
     * @return S The property String of this name.
     */
    public static String getPropertyNameForOS(Properties P, String name) {
        // Without an OS name no .osN entries are consulted, even if they exist.
        if (osName == null) {
            return (String)P.get(name);
        }

        String S = null;

        // Entries must be numbered without gaps starting at .os1, so a missing .os2 hides .os3 and
        // later. At most .os9 is read.
        for (int i = 1; i < 10; i++) {
            S = (String)P.get(name + ".os" + i);

            if (S == null) {
                break;
            }

            // An entry without a comma never matches, but it does not stop the scan.
            int pos = S.indexOf(',');

            if (pos >= 0) {
                String theOS = S.substring(0, pos).trim().toUpperCase(); /* extract OS val and make .uc. */

                // This is a substring match: "WIN" matches "WINDOWS 10", and an empty OS part such
                // as ", 3" matches any system.
                if (osName.indexOf(theOS) >= 0) {
                    S = S.substring(pos + 1).trim(); /* get value only and cut off whitespace */

                    break;
                }
            }
        }

        // S is null when the scan stops at a missing entry. If .os1 to .os9 all exist and none
        // matches, S is the raw .os9 text including its OS part.
        return S; /* this may be null if no property was found */
    }
}
