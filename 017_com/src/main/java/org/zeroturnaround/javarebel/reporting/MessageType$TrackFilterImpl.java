/*
 * Defines two named track-filter constants on top of EnumBase, plus an evaluation-licence test and
 * two preference helpers, one that reads a value by name and one that stores the string "true"
 * under a name, exposed to the rest of the package through static access methods.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.EnumBase;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Control how often event is tracked
 */
abstract class MessageType$TrackFilterImpl extends EnumBase implements MessageType$TrackFilter {

  /**
   * Ordinal 0; the constant is an instance of a subclass, so its filtering behaviour lives in that
   * subclass.
   */
  public static final MessageType$TrackFilterImpl TRACK_ALWAYS = new MessageType$TrackFilterImpl$1("TRACK_ALWAYS", 0);

  public static final MessageType$TrackFilterImpl TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE = new MessageType$TrackFilterImpl$2("TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE",
                                                                                                                       1);

  /**
   * Order matches the ordinals passed to the constructors, and values() returns constants in this
   * order.
   */
  private static final MessageType$TrackFilterImpl[] $VALUES = {TRACK_ALWAYS, TRACK_EVAL_ALWAYS_AND_NON_EVAL_ONCE};

  /**
   * Returns a copy so callers cannot reorder or replace entries in the shared array.
   */
  public static MessageType$TrackFilterImpl[] values() throws CloneNotSupportedException {
    return (MessageType$TrackFilterImpl[]) $VALUES.clone();
  }

  /**
   * Looks a constant up by its declared name through EnumBase.
   */
  public static MessageType$TrackFilterImpl valueOf(String s) {
    return (MessageType$TrackFilterImpl) EnumBase.valueOf(MessageType$TrackFilterImpl.class, s);
  }

  /**
   * @return preference value
   */
  private static String getValue(Preferences preferences, String name) {

    return preferences.get(name);
  }

  private static void writeValue(Preferences preferences, String name) {

    // Stores "true" as the value, so a later getValue on the same name returns "true".
    preferences.put(name, Boolean.toString(true));
  }

  /** do not allow to create new instances outside */
  private MessageType$TrackFilterImpl(String m, int e) {
    super(m, e);
  }

  /**
   * @param license
   * @return is evaluation license
   */
  public boolean isEval(Licensing$SDKLicenseInfo license) {

    // True only when the licence type code equals 129.
    return license.getLicenseType() == 129;
  }

  /**
   * Only forwards to the private constructor; the extra parameter is ignored and lets code outside
   * this class create subclass instances.
   */
  MessageType$TrackFilterImpl(String m, int e, MessageType$1 o) {
    this(m, e);
  }

  /**
   * Package-level route to the private getValue.
   */
  static String _access$100(Preferences preferences, String name) {
    return getValue(preferences, name);
  }

  /**
   * Package-level route to the private writeValue.
   */
  static void _access$200(Preferences preferences, String name) {
    writeValue(preferences, name);
  }

}
