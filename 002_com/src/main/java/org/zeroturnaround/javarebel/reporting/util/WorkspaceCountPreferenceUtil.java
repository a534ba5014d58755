package org.zeroturnaround.javarebel.reporting.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.reporting.Time;

/**
 * Reads the "ide.eclipse.workspace.count" preference: the last-used times (milliseconds) of the
 * workspaces the IDE plug-in has seen, separated by commas.
 */
public class WorkspaceCountPreferenceUtil {

  private static final long THIRTY_DAYS_MS = TimeUnit.DAYS.toMillis(30);

  /**
   * Parts that are not numbers are skipped; an empty value gives an empty list.
   */
  public static List<Long> parseWorkspacesLastUsed(String value) {
    List<Long> result = new ArrayList<Long>();
    if (value == null) {
      return result;
    }
    for (String part : value.split(",")) {
      try {
        result.add(Long.valueOf(part.trim()));
      } catch (NumberFormatException e) {
        // not a timestamp
      }
    }
    return result;
  }

  public static int getWorkspacesUsedInLast30Days(List<Long> lastUsedTimes) {
    long since = Time.currentTimeMillis() - THIRTY_DAYS_MS;
    int count = 0;
    for (Long lastUsed : lastUsedTimes) {
      if (lastUsed != null && lastUsed.longValue() >= since) {
        count++;
      }
    }
    return count;
  }
}
