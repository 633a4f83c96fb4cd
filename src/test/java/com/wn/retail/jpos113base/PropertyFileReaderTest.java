/*
 * Tests the order in which PropertyFileReader.readProperties looks for a properties file: the
 * client folder on a NetPOS HTTP server first, then its common folder, then the user's home, then
 * the class path, with _jpos.pro in home as a fallback for com.wn.retail.jpos.properties. Before
 * each test user.home is pointed at an empty temporary folder. After each test every changed
 * system property is put back, so no settings carry over between tests. A last test covers
 * getPropertyNameForOS, which picks a numbered entry by operating-system name.
 */
package com.wn.retail.jpos113base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyFileReaderTest {

    /**
     * Every test may change these system properties, so each one is saved before the test and
     * restored after it.
     */
    private static final String[] CHANGED_PROPERTIES = { "user.home", "NetPOS.server", "NetPOS.client" };

    @Rule
    public final TemporaryFolder home = new TemporaryFolder();

    /**
     * Holds the values from before the test; a null entry means the property was unset and must be
     * cleared again.
     */
    private final Map<String, String> savedProperties = new HashMap<String, String>();

    @Before
    public void pointUserHomeAtAnEmptyFolder() {
        for (String name : CHANGED_PROPERTIES) {
            savedProperties.put(name, System.getProperty(name));
        }
        // An empty home folder keeps the user's real home files out of the search unless a test
        // writes one.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @After
    public void restoreProperties() {
        for (String name : CHANGED_PROPERTIES) {
            // System.setProperty rejects a null value, so a property that was unset is restored by
            // clearing it.
            if (savedProperties.get(name) == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, savedProperties.get(name));
            }
        }
    }

    private void writeToHome(String fileName, String content) throws IOException {
        Files.write(new File(home.getRoot(), fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void userHomeComesBeforeTheClassPath() throws Exception {
        writeToHome("wn-test.properties", "source=home\n");
        assertEquals("home", PropertyFileReader.readProperties("wn-test.properties").getProperty("source"));
    }

    @Test
    public void classPathIsSearchedWhenUserHomeLacksTheFile() throws Exception {
        // Home is empty here, so the assertion passes only through a wn-test.properties on the
        // test class path holding source=classpath.
        assertEquals("classpath", PropertyFileReader.readProperties("wn-test.properties").getProperty("source"));
    }

    @Test
    public void serverClientFolderComesBeforeCommonAndUserHome() throws Exception {
        writeToHome("wn-test.properties", "source=home\n");
        final Map<String, String> served = new HashMap<String, String>();
        served.put("/NetPOS/client1/wn-test.properties", "source=client\n");
        served.put("/NetPOS/common/wn-test.properties", "source=common\n");
        served.put("/NetPOS/common/other.properties", "source=common\n");

        // Port 0 lets the system pick a free port; the chosen port is read back from getAddress
        // for NetPOS.server.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves only the paths in the map; any other path gets 404 with no body (length -1), and
        // the test expects the search to move on to the next place.
        server.createContext("/NetPOS/", exchange -> {
            final String content = served.get(exchange.getRequestURI().getPath());
            if (content == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(bytes);
                }
            }
            // The 404 branch opens no body stream, so the exchange is closed here to end that
            // response too.
            exchange.close();
        });
        server.start();
        try {
            // NetPOS.server is given as host:port with no scheme, and NetPOS.client selects the
            // client1 folder.
            System.setProperty("NetPOS.server", "127.0.0.1:" + server.getAddress().getPort());
            System.setProperty("NetPOS.client", "client1");
            assertEquals("client", PropertyFileReader.readProperties("wn-test.properties").getProperty("source"));
            // other.properties exists only in the common folder, so the client folder's 404 must
            // lead to common.
            assertEquals("common", PropertyFileReader.readProperties("other.properties").getProperty("source"));
        } finally {
            // In finally, so the server stops and frees its port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void legacyNameInUserHomeIsTheLastResort() throws Exception {
        writeToHome("_jpos.pro", "source=legacy\n");
        // Only _jpos.pro exists, so that file must be what the reader falls back to for this name.
        assertEquals("legacy", PropertyFileReader.readProperties("com.wn.retail.jpos.properties").getProperty("source"));
    }

    @Test
    public void fileFoundNowhereThrows() {
        // Any exception type passes; readProperties must simply not return normally.
        assertThrows(Exception.class, () -> PropertyFileReader.readProperties("wn-nowhere.properties"));
    }

    @Test
    public void propertyNameForOsTakesTheFirstMatchingEntryUpToAGap() {
        final String os = System.getProperty("os.name");
        final Properties properties = new Properties();
        properties.setProperty("match.os1", "NoSuchSystem, 1");
        properties.setProperty("match.os2", "entry without comma");
        properties.setProperty("match.os3", os.toLowerCase() + " , 3 ");
        properties.setProperty("match.os4", os + ", 4");
        properties.setProperty("gap.os1", "NoSuchSystem, 1");
        properties.setProperty("gap.os3", os + ", 3");
        properties.setProperty("none.os1", "NoSuchSystem, 1");

        // For "match", os1 names another system, os2 has no comma, and os3 matches despite lower
        // case and spaces, so the trimmed "3" is returned before os4. For "gap", os2 is missing,
        // so the search stops before the matching os3 and returns null.
        assertEquals("3", PropertyFileReader.getPropertyNameForOS(properties, "match"));
        assertNull(PropertyFileReader.getPropertyNameForOS(properties, "gap"));
        assertNull(PropertyFileReader.getPropertyNameForOS(properties, "none"));
    }
}
