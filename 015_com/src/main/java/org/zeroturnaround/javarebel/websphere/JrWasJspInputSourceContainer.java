/*
 * Extends a JSP input source with access to its original URL.
 */
package org.zeroturnaround.javarebel.websphere;

import java.net.URL;

public interface JrWasJspInputSourceContainer extends JrWasJspInputSource {
  
  URL getOriginalURL();
}
