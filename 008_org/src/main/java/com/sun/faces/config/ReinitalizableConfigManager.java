package com.sun.faces.config;

import javax.servlet.ServletContext;

/**
 * Added to Mojarra's ConfigManager by ConfigManagerCBP: processes the faces configuration of the
 * given context again.
 */
public interface ReinitalizableConfigManager {

    void reinitialize(ServletContext sc);
}
