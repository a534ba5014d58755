/*
 * Defines a fixed set of licence kinds as constants of an enum-like class on EnumBase. Each
 * constant carries a type name, an id from 0 to 8 and a separate display name. values() and
 * valueOf give lookup by position and by type name.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.EnumBase;

public final class LicenceType extends EnumBase {
  public static final LicenceType UNLICENSED = new LicenceType("UNLICENSED", 0, "unlicensed");
  public static final LicenceType EVALUATION = new LicenceType("EVALUATION", 1, "evaluation");
  public static final LicenceType PERSONAL = new LicenceType("PERSONAL", 2, "personal");
  public static final LicenceType BASE = new LicenceType("BASE", 3, "base");
  public static final LicenceType ENTERPRISE = new LicenceType("ENTERPRISE", 4, "enterprise");
  public static final LicenceType FLOATING = new LicenceType("FLOATING", 5, "floating");
  public static final LicenceType MANAGED = new LicenceType("MANAGED", 6, "managed");
  public static final LicenceType DEDICATED = new LicenceType("DEDICATED", 7, "dedicated");
  /**
   * The display name "perpetual" differs from the type name "FULL".
   */
  public static final LicenceType FULL = new LicenceType("FULL", 8, "perpetual");
  /**
   * Display name returned by getName, kept apart from the type name passed to EnumBase.
   */
  String name;
  /**
   * Listed in id order. values() hands out a clone, so callers can't reorder or replace entries in
   * this shared array.
   */
  private static final LicenceType[] $VALUES = {UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING,
      MANAGED, DEDICATED, FULL};

  public static LicenceType[] values() {
    return (LicenceType[]) $VALUES.clone();
  }

  /**
   * Looks up by type name such as "FULL", not by a display name such as "perpetual".
   */
  public static LicenceType valueOf(String typeName) {
    return (LicenceType) EnumBase.valueOf(LicenceType.class, typeName);
  }

  private LicenceType(String typeName, int id, String visibleName) {
    super(typeName, id);
    this.name = visibleName;
  }

  public String getName() {
    return name;
  }
}
