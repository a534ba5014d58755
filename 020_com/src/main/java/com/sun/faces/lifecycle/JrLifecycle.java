package com.sun.faces.lifecycle;

/**
 * Added to Mojarra's LifecycleImpl by LifecycleImplCBP: drops the phase listeners registered from
 * the old configuration before it is read again.
 */
public interface JrLifecycle {

    void clearState();
}
