/*
 * Prints preference entries, one "* key - value" line each, in ascending key order, with each
 * byte-array value turned to text by the inherited decodeString.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class PrefsPrinter extends AbstractDumper {

  /**
   * Prints the entries sorted by key.
   */
  public void apply(Map map) {
    TreeMap sorted = new TreeMap();
    sorted.putAll(map);
    for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      System.out.println("* " + (String) entry.getKey() + " - " + decodeString((byte[]) entry.getValue()));
    }
  }

}
