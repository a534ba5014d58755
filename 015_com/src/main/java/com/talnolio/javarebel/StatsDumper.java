/*
 * Forces loading of three stats classes so that their static blocks register reporters.
 */
package com.talnolio.javarebel;

public class StatsDumper {
  public static void dump() {
    ResourceStats.touch();
    LoadStats.touch();
    GcStats.touch();
  }
}
