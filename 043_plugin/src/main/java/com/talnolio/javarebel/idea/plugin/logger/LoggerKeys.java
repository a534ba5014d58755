/*
 * Area names passed to Log.getInstance; each string becomes the bracketed area in log lines and
 * the key under which one logger is cached.
 */
package com.talnolio.javarebel.idea.plugin.logger;

public interface LoggerKeys {

  public static final String REMOTING        = "Remoting";
  public static final String REMOTING_EVENTS = "Remoting Events";
  public static final String QUICKTOUR       = "Quick tour";
  public static final String INTELLIJ_UI     = "Intellij UI";
  public static final String NOTIFICATIONS   = "Notifications";
  public static final String STATS           = "Statistics";
  public static final String EXECUTION       = "Execution";
  public static final String SETTINGS        = "Settings";
  /**
   * Unlike the other keys, this one is a file name, so lines logged under it show [rebel.xml].
   */
  public static final String REBELXML        = "rebel.xml";
  public static final String DEBUGGER        = "Debugger";
  public static final String LICENSE         = "License";
  public static final String FACET           = "Facet";
  public static final String TOOLWINDOW      = "Toolwindow";
  public static final String IDE_COMMON      = "IdeCommon";

}
