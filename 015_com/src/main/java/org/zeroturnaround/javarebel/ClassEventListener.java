package org.zeroturnaround.javarebel;

import java.util.Collection;

/**
 * Called when a class is initially loaded or reloaded and when its dependency is reloaded.
 */
public interface ClassEventListener {

    /**
     * Change kinds passed to the three-argument onClassEvent. The collection holding them may be
     * null, so listeners must check before reading it.
     */
    public static enum ChangeType {
        HIERARCHY, HIERARCHY_SUPERCLASS, HIERARCHY_INTERFACE,
        FIELD, FIELD_STATIC, FIELD_INSTANCE,
        METHOD, METHOD_STATIC, METHOD_INSTANCE, METHOD_CONSTRUCTOR,
        ANNOTATION, ANNOTATION_CLASS, ANNOTATION_FIELD, ANNOTATION_METHOD,
        ONLY_BODY;
    }

    /**
     * Priority values: core listeners use +1,000,000 and web listeners -1,000,000, so the default
     * of 0 sits between them.
     */
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_WEB = -1000000;
    public static final int PRIORITY_CORE = 1000000;

    /**
     * A class is loaded.
     */
    public static final int EVENT_LOADED = 0;
    /**
     * A class is reloaded.
     */
    public static final int EVENT_RELOADED = 1;
    /**
     * A class' dependency is reloaded.
     */
    public static final int EVENT_DEPENDENCY_RELOADED = 2;

    /**
     * Is called on the different events. Delegates to {@link #onClassEvent(int, Class)} by default.
     * 
     * @param eventType event type
     * @param klass class that is loaded or reloaded, could be null
     * @param changes set of changes in the class, could be null
     */
    default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changes) throws Exception {
        // The change set is dropped here, so a listener that overrides only the two-argument form
        // still receives every event.
        onClassEvent(eventType, klass);
    }

    /**
     * Is called on the different events.
     * 
     * @param eventType event type
     * @param klass class that is loaded or reloaded, could be null
     */
    default void onClassEvent(int eventType, Class<?> klass) throws Exception {
    }

    /**
     * Returns the priority of this listener.
     *
     * Core listener has priority 1,000,000 and web listener -1,000,000
     *
     * @return Number that defines the priority order.
     */
    default int priority() {
        return PRIORITY_DEFAULT;
    }
}
