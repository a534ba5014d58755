/*
 * Supplies the logging facade's binding: one shared instance whose logger factory is a
 * JavaRebelLoggerFactory, plus that factory's class name resolved by reflection during class
 * initialization. Static fields initialize top to bottom, so SINGLETON and its factory exist
 * before the static block runs.
 */
package com.talnolio.bundled.org.slf4j.impl;

import com.talnolio.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.javarebel.JavaRebelLoggerFactory;

public final class StaticLoggerBinder {

    private StaticLoggerBinder() {
        loggerFactory = new JavaRebelLoggerFactory();
    }

    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    public String getLoggerFactoryClassStr() {
        return loggerFactoryClassStr;
    }

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    public static String REQUESTED_API_VERSION = "1.6";
    private static final String loggerFactoryClassStr;
    private final ILoggerFactory loggerFactory;

    static {
        // Loads the factory class by name only while the cached Class is null, stores it for reuse
        // and keeps its name; if the class is absent, loadClass rethrows the failure as
        // NoClassDefFoundError with the original cause attached.
        loggerFactoryClassStr = (StaticLoggerBinder.jrSdkLoggerFactoryClass == null ? (jrSdkLoggerFactoryClass = StaticLoggerBinder.loadClass("com.talnolio.javarebel.JavaRebelLoggerFactory")) : StaticLoggerBinder.jrSdkLoggerFactoryClass).getName();
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    static Class jrSdkLoggerFactoryClass;


    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
