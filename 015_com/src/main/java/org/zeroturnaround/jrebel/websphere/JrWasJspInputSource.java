/*
 * Declares a single accessor returning the rebel URL of a JSP input source.
 */
package org.zeroturnaround.jrebel.websphere;

import java.net.URL;

public interface JrWasJspInputSource {

    URL getRebelURL();
}
