/*
 * Exposes HTTP connection settings stored under string keys through the inherited getLong,
 * getBoolean, getValue and setValue accessors, with getters passing an explicit default for unset
 * keys; the one-argument constructor hands a parent ParameterSet to the superclass.
 */
package com.talnolio.javarebel;

/**
 * HTTP connection parameters.
 */
public final class ConnectionParams extends AbstractParams {
    private final static String[] KNOWN_PARAMS = {
            "http.protocol.reject-relative-redirect",
            "http.protocol.allow-circular-redirects",
    };

    public ConnectionParams() {
    }

    public ConnectionParams(ParameterSet parent) {
        super(parent);
    }

    /**
     * Connection manager timeout, <code>0</code> when not set.
     */
    public final long getConnectionTimeout() {
        return getLong("http.connection-manager.timeout", 0L);
    }

    public final Class getConnectionManagerClass() {
        // The cast throws ClassCastException if the stored value is not a Class.
        return (Class) getValue("http.connection-manager.class");
    }

    public final void setConnectionManagerClass(Class clazz) {
        setValue("http.connection-manager.class", clazz);
    }

    public final boolean isAuthenticationPreemptive() {
        return getBoolean("http.authentication.preemptive", false);
    }
}
