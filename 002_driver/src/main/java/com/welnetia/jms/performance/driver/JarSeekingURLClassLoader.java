package com.welnetia.jms.performance.driver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader over the JMS provider jars found in one folder. The driver's own class loader stays
 * the parent, so the javax.jms types the provider returns are the ones the driver casts to.
 */
public class JarSeekingURLClassLoader extends URLClassLoader {

    public JarSeekingURLClassLoader(File libraryLocation) throws MalformedURLException {
        super(seekJars(libraryLocation), JarSeekingURLClassLoader.class.getClassLoader());
    }

    /**
     * A missing or unreadable folder gives no jars, so only the parent's classes are found.
     */
    private static URL[] seekJars(File libraryLocation) throws MalformedURLException {
        List<URL> jars = new ArrayList<URL>();
        File[] files = libraryLocation.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files with a lowercase ".jar" ending are taken. The jar order
                // follows listFiles, which guarantees none.
                if (file.isFile() && file.getName().endsWith(".jar")) {
                    jars.add(file.toURI().toURL());
                }
            }
        }
        return jars.toArray(new URL[jars.size()]);
    }
}
