/*
 * Banner report with two parts: the disabled plugins, sorted by name, and a statistics section
 * built from ChangeStatistics counts and the redeploy length from StatisticsFactory. Errors for a
 * single plugin and in the statistics are logged instead of thrown.
 */
package com.talnolio.javarebel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class PluginStatusReporter extends PluginReportBase {
  private static final CoreLogger log = CoreLogger.getInstance("Core");

  @Override
  public void printDisabledPlugins() {

    List<Plugin> list = getSortedPlugins();

    // An empty list prints nothing, not even the section header.
    if (list == null || list.isEmpty()) {
      ;
    } else {
      BannerPrinter.startSection();
      BannerPrinter.printLine(" The following plugins are disabled at the moment: ");
      for (Plugin plugin : list) {
        try {
          if (plugin.getId() != null && plugin.getName() != null) {
            if (PluginRegistry.isDisabled(plugin.getId())) {
              // A disabled plugin with id foo, for example, prints a hint to set -Drebel.foo=true.
              BannerPrinter.printLine(" * " + plugin.getName() + " (set -Drebel." + plugin.getId() + "=true to enable)");
            }
          }
        } catch (Throwable e) {
          log.error(null, e);
        }
      }

    }
  }

  private List<Plugin> getSortedPlugins() {
    // Plugins are copied into a new list under the system class loader's monitor, and only the
    // copy is sorted.
    synchronized (MiscUtil.getSystemClassLoader()) {
      List<Plugin> list = new ArrayList<Plugin>(PluginRegistry.getPlugins());

      Collections.sort(list, new PluginNameComparator());

      return list;
    }
  }

  @Override
  public void printRedeployStats() {
    if (RebelConfig.isStatsEnabled() && !BannerPrinter.suppressed) {
      try {
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMinimumFractionDigits(0);
        numberInstance.setMaximumFractionDigits(1);

        float sec = StatisticsFactory.getInstance().redeployLengthInSeconds();
        // Hours are a change count times redeploy seconds over 3600, with at most one decimal in
        // the default locale: 12 changes at 90 seconds give 1080/3600, shown as 0.3.
        String methodsHour = numberInstance.format(ChangeStatistics.getMethodChangeCount() * sec / 3600.0);
        String fieldsHour = numberInstance.format(ChangeStatistics.getFieldChangeCount() * sec / 3600.0);
        // Day counts are the added-member count plus one, capped at 30 and 365: a count of 5 gives
        // 6, and 40 gives 30.
        String monthDays = ChangeStatistics.getAddedMemberCount() > 29 ? "30" : (ChangeStatistics.getAddedMemberCount() + 1) + "";
        String yearDays = ChangeStatistics.getAddedMemberCount() > 364 ? "365" : (ChangeStatistics.getAddedMemberCount() + 1) + "";

        BannerPrinter.startSection();
        BannerPrinter.printLine(" Over the last " + monthDays + " days " + RebelConfig.getImplementationTitle2() + " prevented ");
        BannerPrinter.printLine(" at least " + ChangeStatistics.getMethodChangeCount() + " redeploys/restarts saving you about " + methodsHour + " hours.");
        // The second section appears only when the added-member count exceeds 60.
        if (ChangeStatistics.getAddedMemberCount() > 60) {
          BannerPrinter.startSection();
          BannerPrinter.printLine(" Over the last " + yearDays + " days " + RebelConfig.getImplementationTitle2() + " prevented");
          BannerPrinter.printLine(" at least " + ChangeStatistics.getFieldChangeCount() + " redeploys/restarts saving you about " + fieldsHour + " hours.");
        }
      } catch (Exception e) {
        log.error(null, e);
      }
    }
  }

}
