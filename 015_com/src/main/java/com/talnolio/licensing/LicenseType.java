/*
 * Maps each license type to a fixed integer code and back, using a lookup table filled once when
 * the enum class loads.
 */
package com.talnolio.licensing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum LicenseType {

  LS_FLOATING(0), LS_MANAGED(1);
  
  private static final Map<Integer, LicenseType> map = new HashMap<Integer, LicenseType>();
  static {
    for (LicenseType c : values())
      map.put(c.code, c);
  }

  private Integer code;

  private LicenseType(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return code;
  }

  public static Set<Integer> getCodes() {
    return map.keySet();
  }
  
  /**
   * Returns null for a code with no matching type, such as 2.
   */
  public static LicenseType fromCode(Integer code) {
    return map.get(code);
  }

}
