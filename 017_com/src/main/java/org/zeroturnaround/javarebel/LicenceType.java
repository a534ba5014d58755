/*
 * Defines nine fixed licence-type constants, each built with a constant name, an ordinal from 0 to
 * 8 and a lowercase display name that getName returns. values hands out a clone of the private
 * array, so a caller that rewrites its copy leaves the shared array untouched; valueOf resolves a
 * constant by its constant name through the superclass.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.uX;

public final class LicenceType
    extends uX
{
  public static final LicenceType UNLICENSED = new LicenceType("UNLICENSED", 0, "unlicensed");
  public static final LicenceType EVALUATION = new LicenceType("EVALUATION", 1, "evaluation");
  public static final LicenceType PERSONAL = new LicenceType("PERSONAL", 2, "personal");
  public static final LicenceType BASE = new LicenceType("BASE", 3, "base");
  public static final LicenceType ENTERPRISE = new LicenceType("ENTERPRISE", 4, "enterprise");
  public static final LicenceType FLOATING = new LicenceType("FLOATING", 5, "floating");
  public static final LicenceType MANAGED = new LicenceType("MANAGED", 6, "managed");
  public static final LicenceType DEDICATED = new LicenceType("DEDICATED", 7, "dedicated");
  /**
   * FULL is the only constant whose display name differs from its constant name: getName returns
   * "perpetual" rather than "full".
   */
  public static final LicenceType FULL = new LicenceType("FULL", 8, "perpetual");

  String name;

  private static final LicenceType[] $VALUES = { UNLICENSED, EVALUATION, PERSONAL, BASE, ENTERPRISE,
      FLOATING, MANAGED, DEDICATED, FULL };

  public static LicenceType[] values() {
    return (LicenceType[]) $VALUES.clone();
  }

  public static LicenceType valueOf(String constantName) {
    return (LicenceType) uX.valueOf(LicenceType.class, constantName);
  }
  
  private LicenceType(String constantName, int ordinal, String name) {
    super(constantName, ordinal);
    this.name = name;
  }
  
  /**
   * @return Returns the name.
   */
  public final String getName() {
    return name;
  }
  
}
