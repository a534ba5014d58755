/*
 * Adds an accessor for the original URL to the rebel URL accessor.
 */
package org.zeroturnaround.jrebel.websphere;

import java.net.URL;

public interface JrWasJspInputSourceContainer extends JrWasJspInputSource {

    URL getOriginalURL();
}
