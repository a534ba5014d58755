/*
 * Orders file-system monitors so the preferred one comes first. A monitor whose system parameter
 * is set to true gets a large boost to its priority.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.FileSystemMonitor;

class MonitorPriorityComparator implements Comparator {

  final FileMonitorRegistry owner;

  MonitorPriorityComparator(FileMonitorRegistry owner) {
    this.owner = owner;
  }

  public int compareMonitors(FileSystemMonitor f1, FileSystemMonitor f2) {
    int a = f1.getPriority();
    int b = f2.getPriority();
    // A monitor forced on by its property gains Integer.MAX_VALUE / 2, which is 1073741823. With
    // that boost, priority 1 becomes 1073741824 and outranks a plain priority of 100.
    if (ConfigValues.getBooleanProperty(f1.getSystemParamterName(), false)) {
      a += Integer.MAX_VALUE / 2;
    }
    if (ConfigValues.getBooleanProperty(f2.getSystemParamterName(), false)) {
      b += Integer.MAX_VALUE / 2;
    }
    // Equal effective priorities are ordered by parameter name, ascending, so the sort order is
    // stable.
    if (a == b) {
      return f1.getSystemParamterName().compareTo(f2.getSystemParamterName());
    } else {
      // Returns a descending order by priority: for f1 at 10 and f2 at 5 it gives 5 - 10 = -5, so
      // f1 comes first.
      return b - a;
    }
  }

  public int compare(Object arg0, Object arg1) {
    return compareMonitors((FileSystemMonitor) (arg0), (FileSystemMonitor) (arg1));
  }

}
