/*
 * Declares a getter for the rebel URL of a JSP input source.
 */
package org.zeroturnaround.javarebel.websphere;

import java.net.URL;

public interface JrWasJspInputSource {

  URL getRebelURL();
}
