/*
 * Records one visitor callback as its kind and its arguments, keeping the varargs array as passed.
 */
package com.talnolio.javarebel;

class VisitorCall {
  
  final InsnVisitType type;
  final Object[] args;
  
  public VisitorCall(InsnVisitType type, Object... args) {
    this.type = type;
    this.args = args;
  }
}
