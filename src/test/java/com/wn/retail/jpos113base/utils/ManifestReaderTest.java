/*
 * Builds jars at run time that hold Child, Parent or both, under a manifest that has a
 * Device-Service-Version or none. Child is then loaded through an isolated class loader and read
 * with both readers. ManifestReader reads only the manifest of the class's own jar, while
 * WNManifestReader also falls back to the superclass's jar. getDeviceServiceVersion gives 1013345
 * for 12345 and 1013777 for 777, and 1013999 when the version is missing or invalid.
 */
package com.wn.retail.jpos113base.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestReaderTest {

    private static final String VERSION_KEY = "Device-Service-Version";

    /**
     * Both classes are empty, so the only thing that changes between tests is which jar each one
     * comes from.
     */
    public static class Parent { }

    public static class Child extends Parent { }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a jar holding the given classes, with a manifest that has the given version or none.
     */
    private File jar(String version, Class<?>... classes) throws Exception {
        final Manifest manifest = new Manifest();
        // Manifest.write requires MANIFEST_VERSION to be set in the main attributes.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            manifest.getMainAttributes().putValue(VERSION_KEY, version);
        }
        final File file = folder.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (Class<?> c : classes) {
                // Dots become slashes to form the entry path; the nested class keeps its $ in the
                // name, as in ManifestReaderTest$Child.class.
                final String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                // Copies the compiled class bytes from where the test's own loader found them;
                // turning the URI into a Path needs the classes to be in a directory, not a jar.
                Files.copy(Paths.get(c.getClassLoader().getResource(entry).toURI()), out);
            }
        }
        return file;
    }

    /**
     * Loads Child from the given jars alone, so that its code source is the first jar.
     */
    private static Class<?> loadChild(File... jars) throws Exception {
        final URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        // A null parent leaves only the bootstrap loader above, so Child and Parent can't come
        // from the test class path; false skips static initialisation.
        return Class.forName(Child.class.getName(), false, new URLClassLoader(urls, null));
    }

    @Test
    public void versionIsReadFromTheManifestOfTheClassesJar() throws Exception {
        final Class<?> child = loadChild(jar("12345", Child.class, Parent.class));

        assertEquals("12345", ManifestReader.getAttributesValue(child, VERSION_KEY));
        assertEquals("12345", WNManifestReader.getAttributesValue(child, VERSION_KEY));
        assertEquals(1013345, WNManifestReader.getDeviceServiceVersion(child));
        // A key missing from the manifest reads as an empty string, not null.
        assertEquals("", ManifestReader.getAttributesValue(child, "Missing-Key"));
    }

    @Test
    public void classWhoseManifestLacksTheKeyTakesItsSuperclasses() throws Exception {
        // Child's jar comes first and has no version; Parent is found only in the second jar,
        // whose manifest holds 777.
        final Class<?> child = loadChild(jar(null, Child.class), jar("777", Parent.class));

        // ManifestReader stops at Child's own manifest, while WNManifestReader goes on to Parent's
        // jar.
        assertEquals("", ManifestReader.getAttributesValue(child, VERSION_KEY));
        assertEquals("777", WNManifestReader.getAttributesValue(child, VERSION_KEY));
        assertEquals(1013777, WNManifestReader.getDeviceServiceVersion(child));
    }

    @Test
    public void missingOrInvalidVersionGivesBuild999() throws Exception {
        // A missing version, a non-numeric one and a negative one all give build 999.
        assertEquals(1013999, WNManifestReader.getDeviceServiceVersion(loadChild(jar(null, Child.class, Parent.class))));
        assertEquals(1013999, WNManifestReader.getDeviceServiceVersion(loadChild(jar("abc", Child.class, Parent.class))));
        assertEquals(1013999, WNManifestReader.getDeviceServiceVersion(loadChild(jar("-5", Child.class, Parent.class))));
    }
}
