/*
 * Exposes a resource's URL and lets a Watcher be attached and retrieved.
 */
package org.zeroturnaround.javarebel.jetty;

import java.net.URL;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JettyResource {

	public URL getURL();

	public void setWatcher(Watcher watcher);

	public Watcher getWatcher();

}
