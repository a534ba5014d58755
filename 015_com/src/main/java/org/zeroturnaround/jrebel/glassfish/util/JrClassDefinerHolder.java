/*
 * Routes class definition to a definer kept per thread: a caller registers one with the setter,
 * and later define calls on that same thread delegate to it.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.security.ProtectionDomain;

import org.zeroturnaround.jrebel.glassfish.ejb.container.JrClassDefiner;

public class JrClassDefinerHolder {

    public static final ThreadLocal<JrClassDefiner> currentJrDefiner = new ThreadLocal<JrClassDefiner>();

    public static void setJrClassDefiner(JrClassDefiner jrDefiner) {
        currentJrDefiner.set(jrDefiner);
    }

    /**
     * Returns null instead of defining the class when the calling thread has no definer
     * registered.
     */
    public static Class<?> jrDefineClass(ClassLoader classLoader, String className, byte[] classBytes, ProtectionDomain protectionDomain) {
        JrClassDefiner jrDefiner = currentJrDefiner.get();
        if (jrDefiner != null) {
            return jrDefiner.jrDefineClass(classLoader, className, classBytes, protectionDomain);
        } else {
            // no definer registered for the current thread
            return null;
        }
    }

}
