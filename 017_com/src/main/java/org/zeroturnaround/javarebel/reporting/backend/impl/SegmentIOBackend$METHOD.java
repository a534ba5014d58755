/*
 * Enum-like list of the three endpoint methods, TRACK, IDENTIFY and ALIAS, whose lower-case names
 * serve as request path segments.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.EnumBase;
import java.util.Locale;

/**
 * Method which SegmentIO service exposes.
 */
final class SegmentIOBackend$METHOD extends EnumBase {

  public static final SegmentIOBackend$METHOD TRACK = new SegmentIOBackend$METHOD("TRACK", 0);
  public static final SegmentIOBackend$METHOD IDENTIFY = new SegmentIOBackend$METHOD("IDENTIFY", 1);
  public static final SegmentIOBackend$METHOD ALIAS = new SegmentIOBackend$METHOD("ALIAS", 2);

  /**
   * Order matches the ordinals 0 to 2.
   */
  private static final SegmentIOBackend$METHOD[] $VALUES = {TRACK, IDENTIFY, ALIAS};

  public static SegmentIOBackend$METHOD[] values() {
    return (SegmentIOBackend$METHOD[]) $VALUES.clone();
  }

  public static SegmentIOBackend$METHOD valueOf(String s) {
    return (SegmentIOBackend$METHOD) EnumBase.valueOf(SegmentIOBackend$METHOD.class, s);
  }

  private SegmentIOBackend$METHOD(String e, int s) {
    super(e, s);
  }
  /**
   * @return the name in lower case
   */
  public String getMethod() {
    // Locale.ROOT keeps the result independent of the default locale, so IDENTIFY always becomes
    // "identify" even under a Turkish locale.
    return name().toLowerCase(Locale.ROOT);
  }
}
