/*
 * Expression editor used by UnsafeAccessProcessor that rewrites sun.misc.Unsafe get and put calls
 * whose first parameter is an Object, so that object first passes through
 * FieldStateAccess.forceStateMigrate(..., true).
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.FieldStateAccess;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Forces state migration of the object argument of sun.misc.Unsafe get and put calls.
 */
class UnsafeAccessEditor extends ExprEditor {
  final UnsafeAccessProcessor owner;

  UnsafeAccessEditor(UnsafeAccessProcessor owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall m) throws CannotCompileException {
    // All three tests must hold: the name must be in PUT_METHODS, the call must be declared on
    // sun.misc.Unsafe, and the descriptor must start with an Object parameter. Overloads whose
    // first parameter is not an Object are left unchanged.
    if (UnsafeAccessProcessor.PUT_METHODS.contains(m.getMethodName()) &&
        m.getClassName().equals("sun.misc.Unsafe") &&
        m.getSignature().startsWith("(Ljava/lang/Object;")) {
      // Put calls forward three arguments, so putInt(o, offset, value) becomes
      // putInt(forceStateMigrate(o, true), offset, value).
      m.replace("$_ = $proceed(" + FieldStateAccess.class.getName() + ".forceStateMigrate($1, true), $2, $3);");
    } else if (UnsafeAccessProcessor.GET_METHODS.contains(m.getMethodName()) &&
            m.getClassName().equals("sun.misc.Unsafe") &&
            m.getSignature().startsWith("(Ljava/lang/Object;")) {
      // Get calls forward two arguments: the migrated object and the offset.
      m.replace("$_ = $proceed(" + FieldStateAccess.class.getName() + ".forceStateMigrate($1, true), $2);");
    }
  }
}
