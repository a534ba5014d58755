/*
 * Records through MonitorUtil keys whether a Spring reload or XML bean definition manager work is
 * in progress, with enter and exit calls paired around that work and queries of whether each key
 * is active.
 */
package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class SpringReloadInfo {

  public static final String RELOAD_KEY = "GLOBAL_SPRING_RELOAD_KEY";
  public static final String XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY = "XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY";
  public static final String XML_BEAN_DEFINITION_MANAGER_RELOAD_KEY = "XML_BEAN_DEFINITION_MANAGER_RELOAD_KEY";

  public static void reloadStarted() {
    MonitorUtil.enter(RELOAD_KEY);
  }

  public static void reloadEnded() {
    MonitorUtil.exit(RELOAD_KEY);
  }

  /**
   * Reads the same key that reloadStarted enters and reloadEnded exits.
   */
  public static boolean isReloading() {
    return MonitorUtil.isActive(RELOAD_KEY);
  }

  public static void enterXmlBeanDefinitionManagerKey() {
    MonitorUtil.enter(XML_BEAN_DEFINITION_MANAGER_RELOAD_KEY);
  }

  public static void exitXmlBeanDefinitionManagerKey() {
    MonitorUtil.exit(XML_BEAN_DEFINITION_MANAGER_RELOAD_KEY);
  }

  /**
   * Reads the key that the two methods above enter and exit.
   */
  public static boolean isInXmlBeanDefinitionManagerKey() {
    return MonitorUtil.isActive(XML_BEAN_DEFINITION_MANAGER_RELOAD_KEY);
  }

}
