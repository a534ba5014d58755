/*
 * Lists the two message kinds; getMethod gives each name in lowercase, such as "track".
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.util.Locale;

enum SegmentIOBackendLite$METHOD {
  TRACK,
  IDENTIFY;

  public String getMethod() {
    return name().toLowerCase(Locale.ROOT);
  }
}
