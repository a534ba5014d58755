/*
 * Watches beans.xml resources, keyed by the URL's string form, and reports changes through two
 * separate one-shot flags. Each query first polls every monitored resource, and any modification
 * sets both flags. A query then returns true once and clears only its own flag, so the rescan
 * check and the modification check each see the same change. Methods that read or change the map
 * or the flags are synchronized on the instance.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class BeansXmlMonitor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");
  /**
   * Shared instance that starts with no resources, so its queries return false until resources are
   * added to it.
   */
  public static final BeansXmlMonitor EMPTY_MONITOR = new BeansXmlMonitor();

  private Map<String, MonitoredResource> monitoredResources = new HashMap<String, MonitoredResource>();

  /**
   * The flags are kept separate so that consuming one leaves the other pending for its own caller.
   */
  private boolean isBeansXmlModified = false;
  private boolean isBeansXmlChangedForRescan = false;

  public static BeansXmlMonitor create(Collection<URL> urls) {
    BeansXmlMonitor beansXmlMonitor = new BeansXmlMonitor();
    beansXmlMonitor.createMonitoredResources(urls);
    return beansXmlMonitor;
  }

  public void createMonitoredResources(URL url) {
    createMonitoredResources(Collections.singletonList(url));
  }

  public synchronized void createMonitoredResources(Collection<URL> urls) {
    for (URL url : urls) {
      String resourcePath = url.toString();
      // Adding a URL that is already present keeps the existing resource and its modification
      // state.
      if (!monitoredResources.containsKey(resourcePath)) {
        log.info("Monitoring beans.xml: {}", resourcePath);
        MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url));
        monitoredResources.put(resourcePath, resource);
      }
    }
  }

  public synchronized boolean isBeansXmlChangedForRescan() {
    checkBeansXmlModified();
    if (isBeansXmlChangedForRescan) {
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

  /**
   * The loop does not stop at the first hit, so every modified resource gets polled and logged.
   */
  private void checkBeansXmlModified() {
    for (Map.Entry<String, MonitoredResource> entry : monitoredResources.entrySet()) {
      MonitoredResource resource = entry.getValue();
      if (resource.modified()) {
        isBeansXmlModified = true;
        isBeansXmlChangedForRescan = true; // we read beans.xml again
        log.info("beans.xml modified: {}", resource);
      }
    }
  }

}
