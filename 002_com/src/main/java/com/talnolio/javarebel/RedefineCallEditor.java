/*
 * A Javassist expression editor that rewrites method call sites in the bytecode it is applied to.
 * Calls named redefineClass0 become calls to jrRedefineClass0, and calls named retransformClasses0
 * become calls to jrRetransformClasses0. Other calls stay as they are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class RedefineCallEditor extends ExprEditor {
    final RedefineHookProcessor owner;
    
    RedefineCallEditor(RedefineHookProcessor processor) {
        this.owner = processor;
    }

    public void edit(MethodCall m) throws CannotCompileException {
        if ("redefineClass0".equals(m.getMethodName())) {
            // $$ passes the original arguments unchanged, and $_ keeps the replacement's result as
            // the call's value. The retransform replacement below assigns no result.
            m.replace("$_ = jrRedefineClass0($$);");
        } else if ("retransformClasses0".equals(m.getMethodName())) {
            m.replace("jrRetransformClasses0($$);");
        }
    }

}
