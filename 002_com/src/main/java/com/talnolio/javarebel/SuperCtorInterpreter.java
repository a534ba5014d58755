/*
 * Joins the two receiver markers, when they differ, into THIS_VALUE; every other merge falls back
 * to BasicInterpreter.
 */
package com.talnolio.javarebel;

class SuperCtorInterpreter extends BasicInterpreter {

  SuperCtorInterpreter() {
    super(Opcodes.ASM9);
  }

  @Override
  public BasicValue merge(BasicValue o1, BasicValue o2) {
    if (isMarker(o1) && isMarker(o2) && o1 != o2) {
      return SuperCtorCallAnalyzer.THIS_VALUE;
    } else {
      return super.merge(o1, o2);
    }
  }

  private static boolean isMarker(InterpreterValue v) {
    return v == SuperCtorCallAnalyzer.NULL_VALUE || v == SuperCtorCallAnalyzer.THIS_VALUE;
  }
}
