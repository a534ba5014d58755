/*
 * Declares an object that can be refreshed and reports its refresh interval.
 */
package com.talnolio.javarebel;

public interface Refreshable {

  void refresh();

  long getInterval();

}
