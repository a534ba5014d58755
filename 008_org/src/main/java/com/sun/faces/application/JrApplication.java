package com.sun.faces.application;

/**
 * Added to Mojarra's ApplicationImpl (JSF 2) by ApplicationImplCBP, so the system event listeners
 * registered from the old configuration can be dropped before it is read again.
 */
public interface JrApplication {

    void unsubscribeEventListeners();
}
