/*
 * Defines a fixed set of script event types as constants, each with a type name, alias names and a
 * flag telling whether it belongs to the old version. valueOf finds a constant by name in a static
 * map, which is filled after all constants exist.
 */
package com.talnolio.liverebel.util.exec;

import java.util.HashMap;
import java.util.Map;

public class ScriptEventType {

  public static final ScriptEventType INIT = new ScriptEventType("INIT", new String[] { "init" });

  public static final ScriptEventType BLOCKED_BEFORE_UPDATE = new ScriptEventType("BLOCKED_BEFORE_UPDATE", new String[] { "appHidden" }, true);

  public static final ScriptEventType BEFORE_UNDEPLOY = new ScriptEventType("BEFORE_UNDEPLOY", new String[] { "appHidden" }, true);

  public static final ScriptEventType BEFORE_STOP = new ScriptEventType("BEFORE_STOP", new String[] { "appDown" }, true);

  public static final ScriptEventType ON_OFFLINE = new ScriptEventType("ON_OFFLINE", new String[] { "serverDown" });

  public static final ScriptEventType AFTER_START = new ScriptEventType("AFTER_START", new String[] { "serverUp" });

  public static final ScriptEventType BLOCKED_AFTER_UPDATE = new ScriptEventType("BLOCKED_AFTER_UPDATE", new String[] { "appUp" });

  public static final ScriptEventType AFTER_DEPLOY = new ScriptEventType("AFTER_DEPLOY", new String[] { "appUp" });

  public static final ScriptEventType AFTER_UPDATE = new ScriptEventType("AFTER_UPDATE", new String[] { "appVisible" });

  public static final ScriptEventType FINALLY = new ScriptEventType("FINALLY", new String[] { "finally" });
  
  /**
   * Shares the alias "finally" with FINALLY, just as other pairs share "appHidden" and "appUp", so
   * an alias may not name a single type.
   */
  public static final ScriptEventType FINALLY_LOCAL = new ScriptEventType("FINALLY_LOCAL", new String[] { "finally" });

  /**
   * Keys are the constants' type strings. Static initialization runs in textual order, so the
   * constants exist before the static block below puts them in.
   */
  private static Map map = new HashMap();

  static {
    map.put("INIT", INIT);
    map.put("BLOCKED_BEFORE_UPDATE", BLOCKED_BEFORE_UPDATE);
    map.put("BLOCKED_AFTER_UPDATE", BLOCKED_AFTER_UPDATE);
    map.put("AFTER_UPDATE", AFTER_UPDATE);
    map.put("FINALLY", FINALLY);
    map.put("FINALLY_LOCAL", FINALLY_LOCAL);
    map.put("BEFORE_UNDEPLOY", BEFORE_UNDEPLOY);
    map.put("BEFORE_STOP", BEFORE_STOP);
    map.put("ON_OFFLINE", ON_OFFLINE);
    map.put("AFTER_START", AFTER_START);
    map.put("AFTER_DEPLOY", AFTER_DEPLOY);
  }

  private final String type;
  private final String[] aliases;
  /**
   * Among the constants, this is true only for BLOCKED_BEFORE_UPDATE, BEFORE_UNDEPLOY and
   * BEFORE_STOP.
   */
  private boolean isFromOldVersion;

  /**
   * Constructors without an alias array give the type an empty alias array.
   */
  private ScriptEventType(String type) {
    this(type, false);
  }

  private ScriptEventType(String type, boolean isFromOldVersion) {
    this.type = type;
    this.isFromOldVersion = isFromOldVersion;
    this.aliases = new String[0];
  }

  private ScriptEventType(String type, String[] aliases) {
    this(type, aliases, false);
  }
  
  private ScriptEventType(String type, String[] aliases, boolean isFromOldVersion) {
    this.type = type;
    this.aliases = aliases;
    this.isFromOldVersion = isFromOldVersion;
  }

  public String getType() {
    return type;
  }

  /**
   * Returns the array held by the constant itself, not a copy.
   */
  public String[] getAliases() {
    return aliases;
  }

  public String toString() {
    return "ScriptEventType [type=" + type + "]";
  }

  /**
   * Upper-cases the name with the default locale before the map lookup, so "after_start" yields
   * AFTER_START. Aliases such as "appUp" are not map keys and throw, as does null.
   */
  public static ScriptEventType valueOf(String ets) {
    if (ets == null) { throw new IllegalArgumentException("Type must not be null"); }
    ets = ets.toUpperCase();
    ScriptEventType res = (ScriptEventType) map.get(ets);
    if (res == null) { throw new IllegalArgumentException("Type " + ets + " doesn't exist"); }
    return res;
  }

  public boolean isFromOldVersion() {
    return isFromOldVersion;
  }

} //class
