/*
 * Supplies the "app" report tab with the JVM vendor, JVM version and app servers given at
 * construction. Null values are stored here, but addProviderTabs skips them.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class AppTabProvider implements TabProvider {
  private final Map<String, String> values = new HashMap<String, String>();

  public AppTabProvider(String jvmVendor, String jvmVersion, String appServers) {
    values.put("jvm-vendor", jvmVendor);
    values.put("jvm-version", jvmVersion);
    values.put("app-servers", appServers);
  }

  @Override
  public String getTabName() {
    return "app";
  }

  @Override
  public Map<String, String> getTabValues() {
    return values;
  }
}
