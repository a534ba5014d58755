/*
 * Gives each thread its own empty Stack for one ClassManager's load tracking, created on first
 * get.
 */
package com.talnolio.javarebel;

import java.util.Stack;

class LoadStackHolder extends ThreadLocal {

  final ClassManager manager;

  LoadStackHolder(ClassManager manager) {
    this.manager = manager;
  }
  
  protected Stack createStack() {
    return new Stack();
  }
  
  protected Object initialValue() {
    return createStack();
  }

}
