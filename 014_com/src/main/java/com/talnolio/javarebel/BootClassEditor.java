package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Registers a new InstrumentAllProcessor as boot class processor for every
 * class instantiated in the edited class whose name starts with, but is not
 * equal to, the edited class's name.
 */
class BootClassEditor extends ExprEditor {
    final InstrumentAllProcessor it;
    final CtClass ctClass;

    BootClassEditor(InstrumentAllProcessor owner, CtClass cls) {
        it = owner;
        ctClass = cls;
    }

    @Override
    public void edit(NewExpr w) throws CannotCompileException {
        if (w.getClassName().startsWith(ctClass.getName()) && !w.getClassName().equals(ctClass.getName()))
            IntegrationFactory.getInstance().addBootClassProcessor(w.getClassName(), new InstrumentAllProcessor());
    }
}
