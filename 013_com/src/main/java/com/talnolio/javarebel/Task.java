/*
 * A single-method callback with no arguments and no result.
 */
package com.talnolio.javarebel;

interface Task {
  void run();
}
