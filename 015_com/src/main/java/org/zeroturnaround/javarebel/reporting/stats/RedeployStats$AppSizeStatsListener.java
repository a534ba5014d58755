package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class RedeployStats$AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {
    final RedeployStats this$0;

    RedeployStats$AppSizeStatsListener(RedeployStats stats) {
      this.this$0 = stats;
    }

    /**
     * Each reported item adds one reloadable class. The timestamp holds back the
     * reloadable-classes write until the count settles.
     */
    public void itemAdded(String key, String value) {
      this$0.reloadableClasses++;      
      this$0.reloadableClassesTimestamp = System.currentTimeMillis();
    }

    public String getType() {
      return "app-size";
    }
  }
