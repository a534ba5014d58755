/*
 * Watches beans.xml resources, keyed by URL string. It keeps two separate one-shot flags, and any
 * modified resource sets both. Each query polls the resources, then returns and clears only its
 * own flag. A single edit is therefore reported once to isBeansXmlModified and once to
 * isBeansXmlChangedForRescan. EMPTY_MONITOR starts with no resources.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class BeansXmlMonitor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");
  public static final BeansXmlMonitor EMPTY_MONITOR = new BeansXmlMonitor();

  private Map<String, MonitoredResource> monitoredResources = new HashMap<String, MonitoredResource>();
  private boolean isBeansXmlModified = false;
  private boolean isBeansXmlChangedForRescan = false;

  public static BeansXmlMonitor create(Collection<URL> beansXmlUrls) {
    BeansXmlMonitor beansXmlMonitor = new BeansXmlMonitor();
    beansXmlMonitor.createMonitoredResources(beansXmlUrls);
    return beansXmlMonitor;
  }

  /**
   * Gets its locking through the synchronized collection overload.
   */
  public void createMonitoredResources(URL beansXmlUrl) {
    createMonitoredResources(Collections.singletonList(beansXmlUrl));
  }

  public synchronized void createMonitoredResources(Collection<URL> beansXmlUrls) {
    for (URL beansXmlUrl : beansXmlUrls) {
      String resourcePath = beansXmlUrl.toString();
      // A URL whose string is already present is skipped, so repeated registration keeps the first
      // MonitoredResource.
      if (!monitoredResources.containsKey(resourcePath)) {
        log.info("Monitoring beans.xml: {}", resourcePath);
        MonitoredResource beansXmlResource = new MonitoredResource(ResourceUtil.asResource(beansXmlUrl));
        monitoredResources.put(resourcePath, beansXmlResource);
      }
    }
  }

  public synchronized boolean isBeansXmlChangedForRescan() {
    checkBeansXmlModified();
    if (isBeansXmlChangedForRescan) {
      // After this reset, later calls return false until another modification is seen.
      isBeansXmlChangedForRescan = false;
      return true;
    }
    return false;
  }

  public synchronized boolean isBeansXmlModified() {
    checkBeansXmlModified();
    if (isBeansXmlModified) {
      isBeansXmlModified = false;
      return true;
    }
    return false;
  }

  private void checkBeansXmlModified() {
    // Checks every resource without stopping early, so each modified file is logged.
    for (Entry<String, MonitoredResource> stringMonitoredResourceEntry : monitoredResources.entrySet()) {
      MonitoredResource resource = stringMonitoredResourceEntry.getValue();
      if (resource.modified()) {
        isBeansXmlModified = true;
        isBeansXmlChangedForRescan = true;
        log.info("beans.xml modified: {}", resource);
      }
    }
  }

}
