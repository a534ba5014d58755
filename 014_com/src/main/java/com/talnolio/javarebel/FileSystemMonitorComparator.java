package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.ResourceIntegration;

/**
 Orders file system monitors with respect to priority and system property.
 FileSystemMonitors with bigger priority or which are referenced by system property
 will be before others.
 Each FileSystemMonitor implements getPriority() which returns loading priority of the
 file system monitor. If two monitors have the same priority then they are ordered by name.

 FileSystemMonitor that is referenced by system property gets its priority
 increased by Integer.MAX_VALUE / 2.
 **/
class FileSystemMonitorComparator implements Comparator {

  FileSystemMonitorComparator(ResourceIntegration integration) {
    this.integration = integration;
  }

  final ResourceIntegration integration;

  /**
   * Higher effective priority sorts first.
   */
  public int compareMonitors(FileSystemMonitor m1, FileSystemMonitor m2) {//NOSONAR
    int p1 = m1.getPriority();
    int p2 = m2.getPriority();
    // A monitor whose system property is true gets Integer.MAX_VALUE / 2 added, placing it ahead
    // of unflagged ones.
    if (ConfigProperties.getBoolean(m1.getSystemParameterName(), false)) {
      p1 += Integer.MAX_VALUE / 2;
    }
    if (ConfigProperties.getBoolean(m2.getSystemParameterName(), false)) {
      p2 += Integer.MAX_VALUE / 2;
    }
    // Equal priorities fall back to name order, so sorting stays deterministic.
    if (p1 == p2) {
      return m1.getSystemParameterName().compareTo(m2.getSystemParameterName());
    }
    return p2 - p1;
  }

	public int compare(Object o1, Object o2) {
		return compareMonitors((FileSystemMonitor) o1, (FileSystemMonitor) o2);
	}
}
