package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Beans.xml files monitor
 */
public class BeansXmlMonitor {

    private static final Logger log = LoggerFactory.getLogger("Weld2");

    /**
     * Shared instance that starts with no monitored resources.
     */
    public static final BeansXmlMonitor EMPTY_MONITOR = new BeansXmlMonitor();

    /**
     * Keyed by URL string, so the same beans.xml is registered only once.
     */
    private Map<String, MonitoredResource> monitoredResources;

    private boolean isBeansXmlModified;

    /**
     * Two separate one-shot flags: each query method consumes only its own flag, so each sees a
     * modification once.
     */
    private boolean isBeansXmlChangedForRescan;

    public static BeansXmlMonitor create(Collection<URL> initialBeansXmlList) {
        BeansXmlMonitor instance = new BeansXmlMonitor();
        instance.addMonitoredResources(initialBeansXmlList);
        return instance;
    }

    public BeansXmlMonitor() {
        this.monitoredResources = new HashMap<String, MonitoredResource>();
        this.isBeansXmlModified = false;
        this.isBeansXmlChangedForRescan = false;
    }

    public synchronized void addMonitoredResources(Collection<URL> beansXmlResources) {
        for (URL beansXml : beansXmlResources) {
            String key = beansXml.toString();
            // skip beans.xml files that are already being monitored
            if (!monitoredResources.containsKey(key)) {
                log.info("Monitoring beans.xml: " + key);
                MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(beansXml));
                monitoredResources.put(key, resource);
            }
        }
    }


    /**
     * Monitors given url if it is not yet being monitored
     *
     * @param beansXml is an url that points to beans.xml file.
     */
    public void createMonitoredResources(URL beansXml) {
        // Delegates to addMonitoredResources, not the collection overload, so this URL gets info
        // logging and the one-argument MonitoredResource.
        addMonitoredResources(Collections.singletonList(beansXml));
    }

    /**
     * Adds given list of urls to beans.xml monitor.
     * Each url should point to beans.xml file.
     *
     * @param beansXmlResources is a list of url that point to beans.xml files.
     */
    public synchronized void createMonitoredResources(Collection<URL> beansXmlResources) {
        for (URL beansXml : beansXmlResources) {
            String key = beansXml.toString();
            // skip beans.xml files that are already being monitored
            if (!monitoredResources.containsKey(key)) {
                log.infoEcho("Monitoring beans.xml: " + key);
                // The log line goes through infoEcho; MonitoredResource keeps a content hash.
                MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(beansXml));
                monitoredResources.put(key, resource);
            }
        }
    }

    /**
     * Checks if a monitored beans.xml file was changed since the last call.
     *
     * @return true if beans.xml file was changed, false otherwise.
     */
    public synchronized boolean isBeansXmlChangedForRescan() {
        // get fresh data
        checkBeansXmlModified();
        if (isBeansXmlChangedForRescan) {
            // Cleared on read, so a later call returns true only after a new modification.
            isBeansXmlChangedForRescan = false;
            return true;
        }
        return false;
    }

    public synchronized boolean isBeansXmlModified() {
        // get fresh data
        checkBeansXmlModified();
        if (isBeansXmlModified) {
            isBeansXmlModified = false;
            return true;
        }
        return false;
    }

    /**
     * Runs only under this object's lock. There is no early exit, so every resource is checked and
     * each modified one is logged.
     */
    private void checkBeansXmlModified() {
        for (Map.Entry<String, MonitoredResource> entry : monitoredResources.entrySet()) {
            MonitoredResource res = entry.getValue();
            if (res.modified()) {
                this.isBeansXmlModified = true;
                this.isBeansXmlChangedForRescan = true;
                log.info("beans.xml modified: " + res);
            }
        }
    }
}
