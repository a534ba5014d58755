/*
 * Expression editor used by UnsafeAccessProcessor that rewrites each objectFieldOffset call, on
 * any receiver, so its argument first passes through FieldStateAccess.forceStateMigrate(...,
 * true).
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Forces state migration of the argument of objectFieldOffset calls.
 */
class ObjectFieldOffsetEditor extends ExprEditor {
  final UnsafeAccessProcessor owner;

  ObjectFieldOffsetEditor(UnsafeAccessProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    if (!m.getMethodName().equals("objectFieldOffset")) return;
    // The result is cast back to Field so the rewritten call still compiles against
    // objectFieldOffset's Field parameter. $_ keeps the returned offset.
    m.replace(" $_ = $proceed((java.lang.reflect.Field) " + FieldStateAccess.class.getName() + ".forceStateMigrate($1, true));");
  }
}
