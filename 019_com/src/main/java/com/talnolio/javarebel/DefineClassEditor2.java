/*
 * Wraps each call named doPreProcess in the edited body with enterMonitor and exitMonitor calls on
 * the call's second argument.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class DefineClassEditor2 extends ExprEditor {
    final DefineClassMonitorInjector owner;

    DefineClassEditor2(DefineClassMonitorInjector owner) {
        this.owner = owner;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        // Matching is by method name only, so any owner or overload with that name is wrapped; $_
        // keeps the call's result.
        if ("doPreProcess".equals(m.getMethodName())) {
            m.replace(
                "{"+ClassTransformHooks.class.getName()+".enterMonitor($2);" +
                "  $_ = $proceed($$);" +
                ClassTransformHooks.class.getName()+".exitMonitor($2);" +
                "}"
            );
        }
    }
}
