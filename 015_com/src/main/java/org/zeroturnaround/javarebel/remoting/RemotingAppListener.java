/*
 * Notified when a remoting app, identified by its path, is added or removed.
 */
package org.zeroturnaround.javarebel.remoting;

public interface RemotingAppListener {
    void remotingAppAdded(String remotingAppPath);

    void remotingAppRemoved(String remotingAppPath);
}
