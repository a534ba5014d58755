/*
 * Patches Tomcat's StandardClassLoader and WebappClassLoader by reading each class from the system
 * class path, rewriting it through a factory's ClassLoaderAdapter3, and writing the result beside
 * Tomcat's own jars. main first asks isUpToDate whether rebel-tomcat-integration-standard.jar
 * holds a version property equal to this package's Implementation-Version. It then asks
 * isWebappLoaderInstalled whether the patched WebappClassLoader.class exists. It stops only when
 * both hold; otherwise it rebuilds the jar if stale and always rewrites the class file.
 */
package com.talnolio.javarebel.tomcat;

import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.RebelRuntimeException2;
import com.talnolio.javarebel.RebelUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

public class Install {
    /**
     * Resolved against the grandparent of the WebappClassLoader jar's directory, so for a jar at
     * /t/server/lib/c.jar the class file goes under /t/server/classes/org/apache/catalina/loader.
     */
    private static final String loaderDirPath;

    static {
        StringBuffer sb = new StringBuffer();
        sb.append("classes").append(File.separator);
        sb.append("org").append(File.separator);
        sb.append("apache").append(File.separator);
        sb.append("catalina").append(File.separator);
        sb.append("loader");
        loaderDirPath = sb.toString();
    }

    /**
     * Install's own Class, loaded on first use by whichever method needs it and then reused; its
     * package's Implementation-Version is the version stored and compared.
     */
    private static Class selfClass;

    /**
     * Returns true when there is nothing to rebuild: no Tomcat loader classes are reachable, or
     * the jar's version entry matches ours. A missing jar, bad zip, missing entry or mismatch
     * returns false so main rewrites the jar.
     */
    private static boolean isUpToDate() {
        String v = (selfClass != null ? selfClass : (selfClass = loadClassOrFail("com.talnolio.javarebel.tomcat.Install")))
                .getPackage().getImplementationVersion();
        try {
            Class.forName("org.apache.catalina.loader.WebappClassLoader");

            File standardJar = null;
            try {
                Class standardLoaderClass = Class.forName("org.apache.catalina.loader.StandardClassLoader");
                standardJar = RebelUtils.getJarFileForClass(standardLoaderClass);
                if (standardJar == null) {
                    System.out.println("JavaRebel: No Tomcat found in CLASSPATH ");
                    return true;
                }
            } catch (ClassNotFoundException e) {
                System.out.println("JavaRebel: No Tomcat found in CLASSPATH ");
                return true;
            }

            // The integration jar is expected in the same directory as the jar that supplied
            // StandardClassLoader.
            File commonJar = new File(standardJar.getParent(), "rebel-tomcat-integration-standard.jar");
            if (!commonJar.exists()) {
                return false;
            }

            JarFile jf = null;
            try {
                jf = new JarFile(commonJar);
            } catch (ZipException e) {
                return false;
            }

            if (jf.getEntry("rebel-tomcat-integration.properties") == null) {
                return false;
            }

            InputStream inputStream = jf.getInputStream(jf.getEntry("rebel-tomcat-integration.properties"));
            Properties p = new Properties();
            try {
                if (inputStream != null) {
                    p.load(inputStream);
                }
            } catch (IOException e) {
                throw new RebelRuntimeException2(e);
            }
            // A null manifest version never matches, so the jar counts as current only when v is
            // set.
            if (p.get("version") != null && p.get("version").equals(v)) {
                return true;
            }
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false; // try to install?
        } catch (ClassNotFoundException e) {
            System.out.println("JavaRebel: No Tomcat found in CLASSPATH ");
            return true;
        }
    }

    /**
     * Looks for the class file at the same location main writes it to, so both path computations
     * must stay in step.
     */
    private static boolean isWebappLoaderInstalled() {
        // check if WebappClassLoader is installed
        try {
            Class webappLoaderClass = Class.forName("org.apache.catalina.loader.WebappClassLoader");
            File webappJar = RebelUtils.getJarFileForClass(webappLoaderClass);
            StringBuffer sb = new StringBuffer();
            sb.append(loaderDirPath).append(File.separator);
            sb.append("WebappClassLoader.class");
            File webappFile = new File(webappJar.getParentFile().getParent(), sb.toString());
            return webappFile.exists();
        } catch (ClassNotFoundException e) {
            // no Tomcat: nothing to install
            return true;
        }
    }

    /**
     * Patch StandardClassLoader and WebappClassLoader.
     */
    public static void main(String[] args) throws ClassNotFoundException {
        // Kept because it decides below whether the jar is rebuilt; a current jar with a missing
        // class file leads to rewriting only the class file.
        boolean uptodate = isUpToDate();
        if (uptodate) {
            // first check whether webapploader is installed
            boolean installed = isWebappLoaderInstalled();
            if (installed) {
                System.out.println("JavaRebel integration is up-to-date");
                return;
            }
        }
        String version = (selfClass != null ? selfClass : (selfClass = loadClassOrFail("com.talnolio.javarebel.tomcat.Install")))
                .getPackage().getImplementationVersion();
        Class webappLoaderClass = Class.forName("org.apache.catalina.loader.WebappClassLoader");
        Class standardLoaderClass = Class.forName("org.apache.catalina.loader.StandardClassLoader");

        File webappJar = RebelUtils.getJarFileForClass(webappLoaderClass);
        File standardJar = RebelUtils.getJarFileForClass(standardLoaderClass);
        File commonJar = new File(standardJar.getParentFile(), "rebel-tomcat-integration-standard.jar");

        File loaderDir = new File(webappJar.getParentFile().getParent(), loaderDirPath.toString());
        if (!loaderDir.exists()) {
            loaderDir.mkdirs();
        }
        File webappFile = new File(loaderDir, "WebappClassLoader.class");

        try {
            if (!uptodate) {
                // The class entry is written before the properties entry, so if patching fails the
                // jar has no properties entry and the next isUpToDate returns false.
                JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(commonJar)));
                try {
                    addClassToJar(out, "org.apache.catalina.loader.StandardClassLoader", new StandardLoaderAdapterFactory());
                    Properties p = new Properties();
                    p.setProperty("version", version);
                    out.putNextEntry(new JarEntry("rebel-tomcat-integration.properties"));
                    p.store(out, null);
                    out.flush();
                } finally {
                    try {
                        out.close();
                    } catch (Throwable throwable) {
                        // An exception from close replaces any exception already leaving the try
                        // block.
                        throw RebelUtils.logAndRethrow(throwable);
                    }
                }
            }

            addClass(webappFile, "org.apache.catalina.loader.WebappClassLoader", new WebappLoaderAdapterFactory());
        } catch (IOException e) {
            throw new RebelRuntimeException2(e);
        }

        System.out.println("JavaRebel: Tomcat integration updated to version '" + version + "'!");
    }

    /**
     * Converts the binary name to a resource path, e.g.
     * org.apache.catalina.loader.StandardClassLoader becomes
     * org/apache/catalina/loader/StandardClassLoader.class, rewrites those bytes with COMPUTE_MAXS
     * and stores them under the same path; the caller closes out.
     */
    private static void addClassToJar(JarOutputStream out, String cls, ClassAdapterFactory factory) throws IOException {
        String res = cls.replace('.', '/') + ".class";
        ClassReader cr = new ClassReader(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(res)));
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor v = factory.createAdapter(cw);
        cr.accept(v, ClassReader.EXPAND_FRAMES);
        out.putNextEntry(new JarEntry(res));
        out.write(cw.toByteArray());
        out.flush();
    }

    /**
     * Same rewrite as addClassToJar, but the bytes go to a standalone file that is created or
     * truncated.
     */
    private static void addClass(File file, String cls, ClassAdapterFactory factory) throws IOException {
        String res = cls.replace('.', '/') + ".class";

        ClassReader cr = new ClassReader(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(res)));
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor v = factory.createAdapter(cw);
        cr.accept(v, ClassReader.EXPAND_FRAMES);

        FileOutputStream out;
        out = new FileOutputStream(file);
        out.write(cw.toByteArray());
        out.close();
    }

    /**
     * Turns the checked exception into NoClassDefFoundError, an Error, so the lazy loads of
     * selfClass need no throws clause.
     */
    private static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
