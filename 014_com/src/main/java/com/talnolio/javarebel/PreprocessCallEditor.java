/*
 * Rewrites each call to a method named preprocess so that ClassTransformer.enterMonitor and
 * exitMonitor, both given the call's first argument, run around it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PreprocessCallEditor extends ExprEditor {
    final PreprocessorInjector owner;

    PreprocessCallEditor(PreprocessorInjector owner) {
        this.owner = owner;
    }

    public void edit(MethodCall m) throws CannotCompileException {
        if ("preprocess".equals(m.getMethodName())) {
            StringBuilder code = new StringBuilder();
            code.append("{");
            code.append(ClassTransformer.class.getName() + ".enterMonitor($1);");
            // $proceed($$) makes the original call with all its arguments, and $_ keeps its result
            // as the expression's value.
            code.append("  $_ = $proceed($$);");
            code.append(ClassTransformer.class.getName() + ".exitMonitor($1);");
            code.append("}");
            m.replace(code.toString());
        }
    }
}
