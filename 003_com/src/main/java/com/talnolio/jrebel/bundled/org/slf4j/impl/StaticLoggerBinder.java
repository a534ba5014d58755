/*
 * Supplies slf4j's static binding: a single instance holding an Hc logger factory, plus that
 * factory's class name, resolved by Class.forName when the class initializes.
 */
package com.talnolio.jrebel.bundled.org.slf4j.impl;

import com.talnolio.javarebel.Hc;
import com.talnolio.jrebel.bundled.org.slf4j.ILoggerFactory;

public final class StaticLoggerBinder
{
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();
    public static String REQUESTED_API_VERSION = "1.6"; // !final
    /**
     * Initialized after SINGLETON in textual order; the cache field has no initializer, so the
     * value stored here is kept. A missing class makes class initialization fail.
     */
    private static final String loggerFactoryClassStr = (StaticLoggerBinder.jrSdkLoggerFactoryClass == null ? (StaticLoggerBinder.jrSdkLoggerFactoryClass = loadClass("com.talnolio.javarebel.Hc")) : StaticLoggerBinder.jrSdkLoggerFactoryClass).getName();
    private final ILoggerFactory loggerFactory;
    
    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }
    
    private StaticLoggerBinder() {
        super();
        this.loggerFactory = new Hc();
    }
    
    public ILoggerFactory getLoggerFactory() {
        return this.loggerFactory;
    }
    
    public String getLoggerFactoryClassStr() {
        return StaticLoggerBinder.loggerFactoryClassStr;
    }
    
    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e) {
                // ClassNotFoundException is wrapped in NoClassDefFoundError, then rethrown
                // unchanged through rethrow.
                throw new NoClassDefFoundError().initCause(e);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // T is erased, so this cast is unchecked and the throwable propagates as-is without
        // callers needing a throws clause.
        throw (T)t;
    }
    
    static Class jrSdkLoggerFactoryClass;
}
