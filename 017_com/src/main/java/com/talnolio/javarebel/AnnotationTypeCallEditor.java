/*
 * Rewrites each getAnnotationType call inside an instrumented method so that the original call
 * still runs and, when it returns a cached AnnotationType, that object's members, memberDefaults
 * and memberTypes are refreshed from a newly built AnnotationType whenever the holder class
 * reports a reload is due.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class AnnotationTypeCallEditor extends ExprEditor {

    /**
     * Name of the holder class whose .class object is the lock and whose static shouldReload and
     * updateLastReloaded are called from the injected code.
     */
    final String className;
    final AnnotationTypeProcessor processor;

    AnnotationTypeCallEditor(AnnotationTypeProcessor proc, String className) {
        this.processor = proc;
        this.className = className;
    }

    @Override
    public void edit(MethodCall mc)
            throws CannotCompileException {
        try {
            String mn = mc.getMethodName();

            // Only calls named getAnnotationType are replaced; replace is never invoked for other
            // calls, so they stay as they were.
            if (mn.equals("getAnnotationType")) {
                StringBuilder code = new StringBuilder();

                // $proceed($$) performs the original call with its original arguments; $1 below is
                // that call's first argument, used both for shouldReload and as the constructor
                // argument of the fresh AnnotationType.
                code.append("AnnotationType cached = $proceed($$);");

                StringBuilder sync = new StringBuilder();

                // If the method has been already called, cached version will be
                // not null.
                // Synchronize object will be class of obrev annotation.
                sync.append("if (cached != null) { ").
                        append(" synchronized(").append(className).append(".class) {");

                // Refresh the cached members when a reload is due
                sync.append("    if (").append(className).append(".shouldReload($1)) {").
                        append("      AnnotationType blueprint = new AnnotationType($1);").
                        append("      cached.members = blueprint.members;").
                        append("      cached.memberDefaults = blueprint.memberDefaults;").
                        append("      cached.memberTypes = blueprint.memberTypes;").
                        append(className).append(".updateLastReloaded($1);").
                        append("    }").append("  }").append("}");

                // Assigning $_ makes the possibly refreshed cached object the call's result; a
                // null result skips the synchronized block and is passed through.
                code.append(sync).append("$_ = cached;");
                mc.replace(code.toString());
            }
        } catch (Exception e) {
            // A failure to build the replacement is printed and swallowed, so instrumenting the
            // rest of the method continues.
            e.printStackTrace();
        }
    }
}
