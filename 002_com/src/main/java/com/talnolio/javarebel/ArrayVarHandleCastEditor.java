/*
 * Rewrites the Class.cast calls inside one array access method. The first cast found stores the
 * result of ArrayForwarder.arrayOriginal in the local jrArray, casts that value, and yields it.
 * When an index is present, each later cast reads jrArray and jrIndex. Both locals must therefore
 * be added to the method before instrument runs, as ArrayVarHandleProcessor does.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.ValueConverter;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ArrayVarHandleCastEditor extends ExprEditor {

    final boolean hasIndex;

    /**
     * Counts the cast calls seen so far. An instance should edit only one method, because the
     * first-cast branch fires only while this count is zero.
     */
    int castCount = 0;

    ArrayVarHandleCastEditor(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    @Override
    public void edit(MethodCall call) throws CannotCompileException {
        if (!"cast".equals(call.getMethodName())
                || !"java.lang.Class".equals(call.getClassName())) {
            return;
        }

        // Example: a method with three casts has cast 0 set jrArray. Casts 1 and 2 are rewritten
        // only when hasIndex is true; otherwise they stay as they are.
        if (castCount == 0) {
            call.replace(
                    "jrArray = " + ArrayForwarder.class.getName() + ".arrayOriginal((Object[])$1);" +
                    "$proceed(jrArray);" +
                    "$_ = jrArray;"
            );

        } else if (hasIndex) {
            // Before reload, or with no array, the original cast runs. Otherwise, a value
            // identical (per ifAcmp) to the current element is replaced by that element. Any
            // other value is converted to the current component type.
            call.replace(
                "if (" + ReloadState.class.getName()+".beforeReload() || jrArray == null) {" +
                "  $_ = $proceed($$);" +
                "} else {" +
                "  Class jrCurrentType = jrArray.getClass().getComponentType();" +
                "  Object old = jrArray[jrIndex];" +
                "  if (!" + IdentityFacade.class.getName()+".ifAcmp(old, $1)) {" +
                "    $1 = old;" +
                "  } else {" +
                "    $1 = " + ValueConverter.class.getName() + ".convertArgument($1, jrCurrentType);" +
                "  }" +
                "  $_ = jrCurrentType.cast($1);" +
                "}"
            );
        }
        // Counted even for casts left unchanged, so only the very first Class.cast in the method
        // takes the jrArray branch.
        castCount++;
    }

}
