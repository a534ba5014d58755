/*
 * Rewrites each isFinal call in a method so that its argument becomes the enclosing object's
 * getModifiers(), keeping the call itself.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class FinalityCheckEditor extends ExprEditor {

    final FieldFinalityProcessor owner;

    FinalityCheckEditor(FieldFinalityProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("isFinal")) {
            // The original argument is dropped: isFinal(x) becomes isFinal(getModifiers()). Calls
            // are matched by name only, whatever their declaring class.
            m.replace("$_ = $proceed(getModifiers());");
        }
    }
}
