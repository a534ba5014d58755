/*
 * Rewrites the first two calls named of, in the order the editor meets them. The first result
 * gains "java.security.jgss", the second loses it, and any later of calls stay unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SetOfCallEditor extends ExprEditor {

    /**
     * Never reset, so it keeps counting past two; if the same editor ran a second pass, it would
     * replace nothing.
     */
    int callCount;
    final SetOfImportPatcher processor;

    SetOfCallEditor(SetOfImportPatcher processor) {
        this.processor = processor;
    }

    @Override
    public void edit(MethodCall methodCall) throws CannotCompileException {
        if ("of".equals(methodCall.getMethodName())) {
            if (callCount == 0) {
                // Copies the result into a HashSet, edits the copy and rebuilds it with Set.of:
                // {"a","b"} becomes {"a","b","java.security.jgss"}.
                methodCall.replace("Set set = new HashSet($proceed($$));" +
                        "set.add(\"java.security.jgss\");" +
                        "$_ = Set.of(set.toArray());");
            }
            else if (callCount == 1) {
                methodCall.replace("Set set = new HashSet($proceed($$));" +
                        "set.remove(\"java.security.jgss\");" +
                        "$_ = Set.of(set.toArray());");
            }
            callCount++;
        }
    }

}
