package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * Added to Mojarra 1.2's ConfigureListener by ConfigureListenerCBP: parses the config files read
 * at startup again and configures the application from them.
 */
public interface JrConfigureListener {

    void reinitialize(ServletContext sc);
}
