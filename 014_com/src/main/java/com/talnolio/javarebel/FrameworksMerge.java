/*
 * Merges a set of framework names into the comma-separated used_frameworks entry within a store
 * transaction.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FrameworksMerge extends ByteMapTransformer {

  final Set frameworks;

  FrameworksMerge(Set fws) {
    frameworks = fws;
  }

  @Override
  public void transform(Map<String, byte[]> map) {
    Set allFws = new HashSet();

    String existing = toText(map.get("used_frameworks"));
    if (existing != null) {
      allFws.addAll(Arrays.asList(existing.split(",")));
    }

    // The HashSet gives a union: existing "a,b" plus {b, c} yields a, b and c once each, joined in
    // hash order.
    allFws.addAll(frameworks);
    map.put("used_frameworks", toBytes(StringUtils.join(allFws, ",")));
  }
}
