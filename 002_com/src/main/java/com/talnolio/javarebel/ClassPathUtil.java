/*
 * Helpers for rethrowing exceptions without checked declarations, finding the jar file a class was
 * loaded from, splitting off package names and checking whether a URL can be opened. The jar
 * holding this class is resolved once, at class initialization, and kept for getRebelJarPath.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public abstract class ClassPathUtil extends MiscUtil {

    public static RuntimeException logAndRethrow(Throwable e) {
        LogHolder.logger.errorEcho(e);
        return rethrow(e);
    }

    /**
     * Never returns normally; the RuntimeException return type lets callers write throw
     * rethrow(e). An InvocationTargetException is unwrapped recursively to its target, and other
     * checked exceptions are wrapped in a RuntimeException.
     */
    public static RuntimeException rethrow(Throwable e) {
        if (e instanceof Error) {
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        if (e instanceof InvocationTargetException) {
            rethrow(((InvocationTargetException)e).getTargetException());
        }
        throw new RuntimeException(e);
    }

    /**
     * Throws the throwable unchanged, checked or not, with no wrapping and no throws clause,
     * because the unchecked cast in rethrowInternal is erased at runtime.
     */
    public static void rethrowChecked(Throwable e) {
        rethrowInternal(e);
    }

    @SuppressWarnings("unchecked")
	private static <T extends Throwable> T rethrowInternal(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Stays null when this class was not loaded from a jar.
     */
    private static final File rebelJar = getJarFileForClass(ClassPathUtil.class);

    public static File getRebelJarPath() {
        return rebelJar;
    }

    public static File getJarFileForClass(Class<?> clazz) {
        return getJarFileForURL(getUrlForClass(clazz));
    }

    public static URL getUrlForClass(Class<?> clazz) {
        ClassLoader cl = clazz.getClassLoader();
        // A null loader means the bootstrap loader, so the loader from getSystemClassLoader() is
        // used instead, or that loader's own defining loader when it has one.
        if (cl == null) {
            cl = getSystemClassLoader();
            if (cl.getClass().getClassLoader() != null) {
                cl = cl.getClass().getClassLoader();
            }
        }
        // For example, com.example.Foo becomes com/example/Foo.class; if the chosen loader cannot
        // find it, the system resource lookup is tried.
        String name = clazz.getName().replace('.', '/') + ".class";
        URL url = cl.getResource(name);
        if (url == null) {
            url = ClassLoader.getSystemResource(name);
        }
        return url;
    }

    public static File getJarFileForURL(URL url) {
        // A class loaded from a directory, or a null URL, yields null.
        if (url != null && ResourceUtils.isJarURL(url)) {
            return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
        } else {
            return null;
        }
    }


    /**
     * For a.b.C this returns a.b, and a name with no dot yields an empty string.
     */
    public static String getPackageName(String className) {
        int index = className.lastIndexOf('.');
        if (index == -1) {
            return "";
        }
        return className.substring(0, index);
    }

    public static boolean urlResourceExists(URL url) {
        InputStream is = null;
        try {
            URLConnection uc = url.openConnection();
            // With caching off, the resource is opened afresh. Only an IOException maps to false,
            // and the stream is closed either way.
            uc.setUseCaches(false);
            is = uc.getInputStream();
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {}
        }
    }

    public static boolean isObfuscated() {
        return !ClassPathUtil.class.getName().contains("Misc");
    }
}
