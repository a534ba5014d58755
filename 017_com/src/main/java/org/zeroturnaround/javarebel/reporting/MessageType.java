/*
 * Enum-like list of usage-report event types, each pairing a wire event name with the licence
 * types allowed for tracking and for identifying, and with a track filter wrapped in a strategy.
 * shouldTrack first requires a non-null licence whose type, converted from its type string to a
 * LicenceType, is in the tracking set, and only then asks the strategy, which receives the licence
 * and the preferences. shouldIdentify applies the same licence-type check to the identify set with
 * no strategy.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.EnumBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Message types sent to the usage reporter.
 */
public final class MessageType extends EnumBase {

  /**
   * Every constant passes LicenceType.values() for both sets, so every licence type currently
   * passes both checks; the constants differ only in their filter and wire name.
   */
  public static final MessageType Alias = new MessageType("Alias", 0, LicenceType.values(), LicenceType.values(),
                                                          MessageType$TrackFilterImpl.TRACK_ALWAYS, "alias");
  public static final MessageType AliasIssue = new MessageType("AliasIssue", 1, LicenceType.values(), LicenceType.values(),
                                                               MessageType$TrackFilterImpl.TRACK_ALWAYS, "alias-issue");
  /**
   * Activate, Register, Configured, Startup and Reload use the filter named for evaluation-always,
   * non-evaluation-once tracking; the others use the always filter.
   */
  public static final MessageType Activate = new MessageType("Activate", 2, LicenceType.values(), LicenceType.values(),
                                                             MessageType$TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "activate");
  public static final MessageType Register = new MessageType("Register", 3, LicenceType.values(), LicenceType.values(),
                                                             MessageType$TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "register");
  public static final MessageType Configured = new MessageType("Configured", 4, LicenceType.values(), LicenceType.values(),
                                                               MessageType$TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "configured");
  public static final MessageType Startup = new MessageType("Startup", 5, LicenceType.values(), LicenceType.values(),
                                                            MessageType$TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "startup");
  public static final MessageType Reload = new MessageType("Reload", 6, LicenceType.values(), LicenceType.values(),
                                                           MessageType$TrackFilterImpl.TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE, "reload");
  public static final MessageType Stats = new MessageType("Stats", 7, LicenceType.values(), LicenceType.values(),
                                                          MessageType$TrackFilterImpl.TRACK_ALWAYS, "stats");
  public static final MessageType Connectivity = new MessageType("Connectivity", 8, LicenceType.values(), LicenceType.values(),
                                                                 MessageType$TrackFilterImpl.TRACK_ALWAYS, "connectivity");
  public static final MessageType Multicast = new MessageType("Multicast", 9, LicenceType.values(), LicenceType.values(),
                                                              MessageType$TrackFilterImpl.TRACK_ALWAYS, "multicast");
  public static final MessageType Nps = new MessageType("Nps", 10, LicenceType.values(), LicenceType.values(),
                                                        MessageType$TrackFilterImpl.TRACK_ALWAYS, "nps");

  /**
   * Order matches the ordinals 0 to 10, and values() returns constants in this order.
   */
  private static final MessageType[] $VALUES = {Alias, AliasIssue, Activate, Register, Configured, Startup, Reload,
                                                Stats, Connectivity, Multicast, Nps};

  /**
   * Returns a copy so callers cannot change the shared array.
   */
  public static MessageType[] values() throws CloneNotSupportedException {
    return (MessageType[]) $VALUES.clone();
  }

  public static MessageType valueOf(String s) {
    return (MessageType) EnumBase.valueOf(MessageType.class, s);
  }

  /** do not allow to create new instances outside */
  private MessageType(String en, int ordinal, LicenceType[] vt, LicenceType[] id, MessageType$TrackFilter filter, String n) {
    super(en, ordinal);
    // Copying into HashSets gives fast membership tests in shouldTrack and shouldIdentify and
    // collapses duplicate entries.
    validTrack = new HashSet(Arrays.asList(vt));
    validIdentify = new HashSet(Arrays.asList(id));
    // The strategy key is this constant's string form plus ".track_event.sent", so each message
    // type gets its own key.
    strategy = new MessageType$Strategy(this + ".track_event.sent", filter);
    name = n;
  }

  /** licence types for which tracking is allowed */
  private final Set validTrack;
  /** licence types for which identifying is allowed */
  private final Set validIdentify;
  /** tracking strategy */
  private MessageType$Strategy strategy;
  /** event name */
  private final String name;

  /**
   * Returns the wire name, which can differ from the constant name, e.g. AliasIssue returns
   * "alias-issue".
   */
  public String getName() {
    return name;
  }

  public boolean shouldTrack(Licensing$SDKLicenseInfo license, Preferences preferences) {
    // A null licence short-circuits to false before the licence type string is converted.
    if ( license != null && validTrack.contains(LicenceType.valueOf(license.getTypeAsString())) ) {
      // The strategy is consulted only after the licence type has passed the tracking check.
      return strategy.isValid(license, preferences);
    } else {
      return false;
    }
  }

  public boolean shouldIdentify(Licensing$SDKLicenseInfo license) {
    // False for a null licence; otherwise the licence type must be in the identify set.
    return license != null && validIdentify.contains(LicenceType.valueOf(license.getTypeAsString()));
  }
}
