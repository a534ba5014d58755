/*
 * Wraps a Resource and remembers its last-modified time from construction. modified() reports true
 * only when the time has moved forward, then stores the new time, so each advance is reported
 * once.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
    private final Resource res;
    private long lastModified;
    
    public MonitoredResource(Resource res) {
        this.res = res;
        this.lastModified = res.lastModified();
    }
    
    public synchronized boolean modified() {
        // Only a later timestamp counts, so a file restored with an older time reads as
        // unmodified.
        if (res.lastModified() > lastModified) {
            lastModified = res.lastModified();
            return true;
        } else {
            return false;
        }
    }
    
    public String toString() {
        return res.toString();
    }
}
