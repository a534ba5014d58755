/*
 * Read-only expression editor that clears the shared flag when the scanned method calls any method
 * named remove. LookupMethodProcessor then uses the flag to choose between wrapping and a plain
 * insert.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RemoveCallFinder extends ExprEditor {

  final boolean[] removeFlag;
  final LookupMethodProcessor owner;

  RemoveCallFinder(LookupMethodProcessor owner, boolean[] removeFlag) {
    this.owner = owner;
    this.removeFlag = removeFlag;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    if (call.getMethodName().equals("remove")) {
      // This class only ever clears the flag, so one remove call anywhere in the method is enough.
      removeFlag[0] = false;
    }
  }
}
