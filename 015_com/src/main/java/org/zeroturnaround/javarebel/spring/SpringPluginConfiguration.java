/*
 * Reads the switches of the Spring integration from the ConfigurationFactory configuration once,
 * when the class is initialized, and exposes them as constants. A property changed after that
 * point does not affect these values.
 */
package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public class SpringPluginConfiguration {

  /**
   * Eight of the twelve flags pass true as the default, so they stay on unless their property
   * turns them off.
   */
  public static final boolean RESCAN_COMPONENTS = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.rescan_components", true);
  public static final boolean EXPORT_DISCOVERED_MBEANS = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.export_mbeans", true);
  public static final boolean RESCAN_ONLY_CHANGED_PACKAGES = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.rescan_only_changed_packages", true);
  public static final boolean RELOAD_JAVACONFIG = ConfigurationFactory.getInstance().getBoolean("rebel.spring.javaconfig", true);
  public static final boolean RELOAD_FACTORYBEANS = ConfigurationFactory.getInstance().getBoolean("rebel.spring.factorybeans", true);
  public static final boolean RELOAD_CONSTRUCTORS = ConfigurationFactory.getInstance().getBoolean("rebel.spring.constructors", true);
  /**
   * This flag, DISABLE_PERSISTENT_BEAN_NAMES, SKIP_NON_FILE_XMLS and LOG_BEAN_FACTORY_PREFIX use
   * the getBoolean overload that takes no default argument.
   */
  public static final boolean IGNORE_PROPERTIES = ConfigurationFactory.getInstance().getBoolean("rebel.spring.ignore_properties");
  public static final boolean RERUN_POSTCONSTRUCT_METHODS = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.rerun_postconstruct", true);
  public static final boolean DISABLE_PERSISTENT_BEAN_NAMES = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.disable_persistent_names");
  public static final boolean NONSINGLETON_RELOAD = ConfigurationFactory.getInstance().getBoolean("rebel.spring.nonsingleton_reload",
      true);
  public static final boolean SKIP_NON_FILE_XMLS = ConfigurationFactory.getInstance().getBoolean(
      "rebel.spring.skip_non_file_xmls");
  public static final boolean LOG_BEAN_FACTORY_PREFIX = ConfigurationFactory.getInstance().getBoolean("rebel.spring.log.bf_prefix");

}
