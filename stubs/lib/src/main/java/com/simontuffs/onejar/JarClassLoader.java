/*
 * Stand-in for One-JAR's class loader (com.simontuffs.onejar), which is not on Maven Central:
 * a URLClassLoader to which jars are added on demand.
 */
package com.simontuffs.onejar;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class loader that loads classes from jars added with {@link #load(String, String)}
 * (parent first).
 */
public class JarClassLoader extends java.net.URLClassLoader {

    private static final Log cat = LogFactory.getLog(JarClassLoader.class);

    private final Set<String> jars = new HashSet<String>();

    /**
     * Creates a loader without jars.
     *
     * @param parent the parent class loader
     */
    public JarClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Adds a jar (once) and loads a class.
     *
     * @param className the class name
     * @param jarPath the path of the jar file holding the class
     * @return the class
     * @throws IOException when the jar path cannot be turned into a URL
     * @throws ClassNotFoundException when the class is not found
     */
    public Class<?> load(String className, String jarPath) throws IOException, ClassNotFoundException {
        if (jarPath != null) {
            File jar = new File(jarPath).getCanonicalFile();
            synchronized (jars) {
                if (jars.add(jar.getPath())) {
                    cat.debug("adding jar " + jar);
                    addURL(jar.toURI().toURL());
                }
            }
        }
        return loadClass(className);
    }
}
