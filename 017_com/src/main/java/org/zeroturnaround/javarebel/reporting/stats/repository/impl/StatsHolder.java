/*
 * Mutable holder of stats sections, with package-visible fields and no logic of its own.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

class StatsHolder {
  String[] stringTable;
  
  int[][] propertiesTable;
  
  Map /* DayId -> DayHolder */dayTable;
  
  long[] commonData;
  
  byte[] unknownCommonData;
  
  byte[] tail;

}
