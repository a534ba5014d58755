/*
 * Stats format constants: magic and version header values, four section tags, and common and daily
 * field counts.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

interface StatsConstants {
  int MAGIC = 0x8ee5e8dc;
  int VERSION = 0x01;
  
  int STRING_TABLE_TAG = 0x1001;
  
  int PROPERTIES_TABLE_TAG = 0x1002;
  
  int COMMON_DATA_TAG = 0x1003;
  
  int DAYS_TABLE_TAG = 0x1004;
  
  int COMMON_FIELDS_COUNT = 5;
  
  int DAILY_FIELDS_COUNT = 11;
}
