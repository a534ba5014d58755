/*
 * Holds the error and critical throwables of one result and converts them to formatted entries in
 * a map.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResultMap {

  public List errors = new ArrayList();
  public List critical = new ArrayList();

  public boolean hasNoErrors() {
    return errors.isEmpty() && critical.isEmpty();
  }

  public Map toMap() {
    // A linked map keeps errors before critical in the output.
    Map map = new LinkedHashMap();
    map.put("errors", copyThrowables(errors));
    map.put("critical", copyThrowables(critical));
    return map;
  }

  private List copyThrowables(List throwables) {
    if (throwables != null && !throwables.isEmpty()) {
      List result = new ArrayList();
      for (Iterator it = throwables.iterator(); it.hasNext();) {
        Throwable t = (Throwable) it.next();
        result.add(RemoteErrors.formatError(t));
      }
      return result;
    }
    // Null or empty lists are returned as the same instance, not copied.
    return throwables;
  }

}
