/*
 * Base of the reports: getData builds the map once by calling populate, whose put calls fill it,
 * and later calls return the same map.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public abstract class UsageReport {

  private Map data;

  public abstract String getUser();

  public abstract String getName();

  public abstract MessageType getCategory();

  protected abstract void populate();

  public final Map getData() {
    if (data == null) {
      data = new HashMap();
      populate();
    }
    return data;
  }

  protected void put(String name, Object value) {
    // Valid only during or after getData, because data is null before then.
    data.put(name, value);
  }
}
