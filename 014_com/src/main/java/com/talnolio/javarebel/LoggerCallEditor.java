/*
 * A Javassist expression editor that rewrites method calls in the class being instrumented. Calls
 * are matched by method name only, so any call named getLogger, fine, warning or info is
 * rewritten, whatever its declaring class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Replaces getLogger calls with null and routes fine/warning/info calls
 * to the echo method of the JRebel logger.
 */
class LoggerCallEditor extends ExprEditor {
    final InstrumentAllProcessor it;

    LoggerCallEditor(InstrumentAllProcessor owner) {
        it = owner;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        if ("getLogger".equals(m.getMethodName())) {
            // In Javassist replacement code, $_ is the call's result. Assigning null here means
            // the original call is not made.
            m.replace("{    $_ = null;}");
        }
        else if ("fine".equals(m.getMethodName()) || "warning".equals(m.getMethodName()) || "info".equals(m.getMethodName())) {
            // In Javassist replacement code, $1 is the first argument of the original call; any
            // further arguments are dropped.
            m.replace("{    "+LoggerFactory.class.getName()+"#getInstance().echo($1);"+"}");
        }
    }
}
