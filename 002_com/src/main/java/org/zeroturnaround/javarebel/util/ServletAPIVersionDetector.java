/*
 * Picks the Servlet API version by probing which marker resources the API class's loader can see.
 */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ServletAPIVersionDetector implements FrameworkVersionDetector {
  private static final Logger log = LoggerFactory.getLogger("ServletAPIVersionDetector");

  private Class<?> apiClass;

  public ServletAPIVersionDetector(Class<?> apiClass) {
    this.apiClass = apiClass;
  }

  @Override
  public String detectVersion() {
    String version;
    // Names starting with "jakarta" are checked against 6.1 and 6.0 markers, with 5.0 as the
    // floor; all others are checked against javax markers from 4.0 down to 2.3, falling back to
    // 2.2. Probes run newest first, so the first hit decides.
    if (apiClass.getName().startsWith("jakarta")) {
      version = "5.0";
      if (hasResource("jakarta#servlet#http#HttpSession$Accessor.class")) { // Servlet 6.1+
        version = "6.1";
      } else if (hasResource("jakarta#servlet#ServletConnection.class")) { // Servlet 6.0+
        version = "6.0";
      }
    } else {
      version = "2.2";
      if (hasResource("javax#servlet#GenericFilter.class")) { // Servlet 4.0+
        version = "4.0";
      } else if (hasResource("javax#servlet#ReadListener.class")) { // Servlet 3.1+
        version = "3.1";
      } else if (hasResource("javax#servlet#AsyncContext.class")) { // Servlet 3.0+
        version = "3.0";
      } else if (hasResource("javax#servlet#resources#web-app_2_5.xsd")) { // Servlet 2.5+
        version = "2.5";
      } else if (hasResource("javax#servlet#ServletRequestEvent.class")) { // Servlet 2.4+
        version = "2.4";
      } else if (hasResource("javax#servlet#Filter.class")) { // Servlet 2.3+
        version = "2.3";
      }
    }
    log.trace("detectVersion: {}", version);
    return version;
  }

  private boolean hasResource(String resource) {
    // The '#' placeholders become '/', e.g. "javax#servlet#Filter.class" is looked up as
    // javax/servlet/Filter.class.
    return apiClass.getClassLoader().getResource(resource.replace('#', '/')) != null;
  }
}
