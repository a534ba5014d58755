/*
 * Logging event builder that ignores everything given to it and logs nothing. Every chained method
 * returns the one shared instance, so a fluent chain keeps working and costs nothing when logging
 * at that level is off, and each log overload is empty.
 */
package com.talnolio.jrebel.bundled.org.slf4j.spi;

import com.talnolio.jrebel.bundled.org.slf4j.Marker;

import java.util.function.Supplier;

public class NOPLoggingEventBuilder implements LoggingEventBuilder {
    /**
     * The only instance, since the constructor is private; singleton() hands it out.
     */
    static final NOPLoggingEventBuilder SINGLETON = new NOPLoggingEventBuilder();

    private NOPLoggingEventBuilder() {
    }

    public static LoggingEventBuilder singleton() {
        return SINGLETON;
    }

    public LoggingEventBuilder addMarker(Marker marker) {
        return singleton();
    }

    public LoggingEventBuilder addArgument(Object p) {
        return singleton();
    }

    public LoggingEventBuilder addArgument(Supplier<?> objectSupplier) {
        return singleton();
    }

    public LoggingEventBuilder addKeyValue(String key, Object value) {
        return singleton();
    }

    public LoggingEventBuilder addKeyValue(String key, Supplier<Object> valueSupplier) {
        return singleton();
    }

    public LoggingEventBuilder setCause(Throwable cause) {
        return singleton();
    }

    public void log() {
    }

    /**
     * Returning this is the same object as singleton(), because no other instance can exist.
     */
    public LoggingEventBuilder setMessage(String message) {
        return this;
    }

    public LoggingEventBuilder setMessage(Supplier<String> messageSupplier) {
        return this;
    }

    public void log(String message) {
    }

    public void log(Supplier<String> messageSupplier) {
    }

    public void log(String message, Object arg) {
    }

    public void log(String message, Object arg0, Object arg1) {
    }

    public void log(String message, Object... arguments) {
    }
}
