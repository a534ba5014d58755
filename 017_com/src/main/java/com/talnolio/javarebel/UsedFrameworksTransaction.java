/*
 * Merges a set of framework names into the comma-separated list stored under used_frameworks in
 * the map the transaction is applied to.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class UsedFrameworksTransaction extends AbstractDumper {
  final Set frameworks;
  
  UsedFrameworksTransaction(Set p_frameworks) {
    frameworks = p_frameworks;
  }

  public void apply(Map p_map) {
    //update used frameworks
    Set fw = new HashSet();
    String usedFw = decodeString((byte[]) p_map.get("used_frameworks"));
    if (usedFw != null) {
      // For example, a stored "a,b" plus the new names b and c gives a, b and c once each; with a
      // HashSet, the joined order is not fixed.
      fw.addAll(Arrays.asList(usedFw.split(",")));
    }
    fw.addAll(frameworks);
    p_map.put("used_frameworks", encodeString(StringUtils.join(fw, ",")));
  }
}
