/*
 * Builds a WebLogic integration jar: when weblogic.Server loads and no
 * rebel-weblogic-integration.properties on the system class path carries this package's
 * Implementation-Version, main rewrites GenericClassLoader and ChangeAwareClassLoader through
 * their factories. It stores both, plus that properties entry, in a versioned jar beside the
 * JavaRebel jar. isUpToDate runs first and caches selfClass, whose package supplies the version.
 */
package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;
import com.talnolio.javarebel.RebelClassProcessor;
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
import java.util.jar.JarOutputStream;

public class Install {

    private static Class selfClass;

    /**
     * Patches the WebLogic class loaders and writes them into an
     * integration jar next to the JavaRebel jar.
     */
    public static void main(String[] args) {
        try {
            // Returns early with no message both when the stored version matches and when WebLogic
            // is absent.
            boolean uptodate = isUpToDate();

            if (uptodate) {
                return;
            }

            String version = (selfClass != null
                    ? selfClass
                    : (selfClass = loadClassOrFail("com.talnolio.javarebel.weblogic.Install"))).getPackage()
                    .getImplementationVersion();

            File containingJar = RebelUtils.getRebelJarPath();
            // The version is part of the file name, e.g. version 2.1 gives
            // rebel-weblogic-integration-2.1.jar, so each version writes its own jar.
            File out = new File(containingJar.getParentFile(), "rebel-weblogic-integration-" + version + ".jar");

            try {
                JarOutputStream file = new JarOutputStream(new BufferedOutputStream(
                        new FileOutputStream(out)));
                try {
                    addClassToJar(
                            file,
                            "weblogic.utils.classloaders.GenericClassLoader",
                            new GenericLoaderAdapterFactory()
                    );
                    // This class goes through UpToDateClassAdapter, which replaces its upToDate
                    // body with one returning true.
                    addClassToJar(
                            file,
                            "weblogic.utils.classloaders.ChangeAwareClassLoader",
                            new ChangeAwareLoaderAdapterFactory()
                    );

                    version = (selfClass != null
                            ? selfClass
                            : (selfClass = loadClassOrFail("com.talnolio.javarebel.weblogic.Install"))).getPackage()
                            .getImplementationVersion();
                    Properties p = new Properties();
                    p.setProperty("version", version);
                    // The entry name matches the resource isUpToDate reads, so once this jar is on
                    // the system class path later runs see the stored version and skip.
                    file.putNextEntry(new JarEntry("rebel-weblogic-integration.properties"));
                    p.store(file, null);
                    file.flush();
                }
                finally {
                    try {
                        file.close();
                    } catch (Throwable throwable) {
                        throw RebelUtils.logAndRethrow(throwable);
                    }
                }
            } catch (IOException e) {
                throw new RebelRuntimeException2(e);
            }

            System.out.println("JavaRebel: Weblogic integration updated to version '" + version + "'!");
        } catch (Throwable throwable) {
            // Every failure, including the RebelRuntimeException2 wrapping an IOException above,
            // reaches logAndRethrow, and the throwable it returns is thrown.
            throw RebelUtils.logAndRethrow(throwable);
        }
    }

    /**
     * Same resource-path conversion and rewrite as the Tomcat installer, except the writer flags
     * depend on the class file version.
     */
    private static void addClassToJar(JarOutputStream out, String cls, WeblogicAdapterFactory factory) throws IOException {
        String res = cls.replace('.', '/') + ".class";
        // The four bytes at offset 4 of a class file are its minor and major version fields, which
        // readInt(4) returns as one int for isJava7OrLater.
        ClassReader cr = new ClassReader(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(res)));
        // Java 7 and later class files need stack map frames: computed for those, as RebelClassProcessor does
        ClassWriter cw = new ClassWriter(RebelClassProcessor.isJava7OrLater(cr.readInt(4)) ? 3 : 1);
        ClassVisitor v = factory.createAdapter(cw);
        cr.accept(v, ClassReader.EXPAND_FRAMES);
        out.putNextEntry(new JarEntry(res));
        out.write(cw.toByteArray());
        out.flush();
    }

    /**
     * Returns true when weblogic.Server cannot be loaded, as there is nothing to patch. Otherwise
     * a missing properties resource leaves p empty and yields false, as does a version differing
     * from ours.
     */
    private static boolean isUpToDate() {
        String v = (selfClass != null
                ? selfClass
                : (selfClass = loadClassOrFail("com.talnolio.javarebel.weblogic.Install"))).getPackage()
                .getImplementationVersion();

        try {
            Class.forName("weblogic.Server");
            // verify the version
            InputStream inputStream = ClassLoader.getSystemResourceAsStream("rebel-weblogic-integration.properties");
            Properties p = new Properties();
            try {
                if (inputStream != null) {
                    p.load(inputStream);
                }
            } catch (IOException e) {
                throw new RebelRuntimeException2(e);
            }
            if (p.get("version") != null && p.get("version").equals(v)) {
                return true;
            } else {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    private static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
