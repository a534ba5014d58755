// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.BuildNumber (newer than openapi 7.0.3);
// the IDE provides the real one. Parses "IU-231.9011.34" style build strings.
package com.intellij.openapi.util;

import java.util.Arrays;

public final class BuildNumber implements Comparable<BuildNumber> {

  private final String productCode;
  private final int[] components;

  public BuildNumber(String productCode, int... components) {
    this.productCode = productCode == null ? "" : productCode;
    this.components = components;
  }

  public static BuildNumber fromString(String version) {
    if (version == null || version.trim().isEmpty()) {
      return null;
    }
    String code = "";
    String rest = version.trim();
    int dash = rest.indexOf('-');
    if (dash >= 0) {
      code = rest.substring(0, dash);
      rest = rest.substring(dash + 1);
    }
    String[] parts = rest.split("\\.");
    int[] comps = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      comps[i] = "SNAPSHOT".equals(parts[i]) || "*".equals(parts[i]) ? Integer.MAX_VALUE : Integer.parseInt(parts[i]);
    }
    return new BuildNumber(code, comps);
  }

  public String getProductCode() {
    return productCode;
  }

  public int getBaselineVersion() {
    return components[0];
  }

  public int[] getComponents() {
    return components.clone();
  }

  public String asStringWithoutProductCode() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < components.length; i++) {
      if (i > 0) sb.append('.');
      sb.append(components[i] == Integer.MAX_VALUE ? "SNAPSHOT" : String.valueOf(components[i]));
    }
    return sb.toString();
  }

  public String asString() {
    return productCode.isEmpty() ? asStringWithoutProductCode() : productCode + "-" + asStringWithoutProductCode();
  }

  @Override
  public int compareTo(BuildNumber o) {
    for (int i = 0; i < Math.min(components.length, o.components.length); i++) {
      int c = Integer.compare(components[i], o.components[i]);
      if (c != 0) return c;
    }
    return Integer.compare(components.length, o.components.length);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BuildNumber && productCode.equals(((BuildNumber) o).productCode)
        && Arrays.equals(components, ((BuildNumber) o).components);
  }

  @Override
  public int hashCode() {
    return 31 * productCode.hashCode() + Arrays.hashCode(components);
  }

  @Override
  public String toString() {
    return asString();
  }
}
