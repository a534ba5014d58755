/*
 * File-name constants shared by the stats classes that implement this interface. The four info and
 * usages names take their prefix from RebelEnvironment.getSpecificationTitle2 when the interface
 * initializes, while the stats, message and version names are fixed.
 */
package com.talnolio.javarebel;

public interface StatsFileNames {
  
  public static final String INFO_FILE_NAME = RebelEnvironment.getSpecificationTitle2() + ".info";
  public static final String INFO_TMP_FILE_NAME = RebelEnvironment.getSpecificationTitle2() + ".info.tmp";
  public static final String USAGES_FILE_NAME = RebelEnvironment.getSpecificationTitle2() + ".usages";
  public static final String USAGES_TMP_FILE_NAME = RebelEnvironment.getSpecificationTitle2() + ".usages.tmp";
  public static final String STATS_FILE_NAME = "javarebel.stats";

  public static final String MESSAGE_FILE_NAME = "jrebel-msg";
  public static final String VERSION_FILE_NAME = "jrebel-version";
}
