/*
 * Holds the names of files used for usage statistics, messages and version data. The info and
 * usages names, with their .tmp variants, are built from RebelEnvironment.getProductName() once,
 * when the interface is initialized.
 */
package com.talnolio.javarebel;

/**
 * Constants for stats file names.
 */
public interface StatsFileNames {

  public static final String INFO_FILE_NAME = RebelEnvironment.getProductName() + ".info";

  public static final String INFO_TMP_FILE_NAME = RebelEnvironment.getProductName() + ".info" + ".tmp";

  public static final String USAGES_FILE_NAME = RebelEnvironment.getProductName() + ".usages";

  public static final String USAGES_TMP_FILE_NAME = RebelEnvironment.getProductName() + ".usages" + ".tmp";

  public static final String STATS_FILE_NAME = "javarebel.stats";

  public static final String MSG_FILE_NAME = "jrebel-msg";

  public static final String VERSION_FILE_NAME = "jrebel-version";

}
