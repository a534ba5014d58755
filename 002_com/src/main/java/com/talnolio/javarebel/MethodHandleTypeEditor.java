/*
 * Rewrites calls in one method so that, after boot, a reloadable class is replaced by Object in
 * two places: when it is an array component type, and when it is the second argument of
 * methodType. getComponentType is changed after the call returns; methodType has its argument
 * changed before the call.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class MethodHandleTypeEditor extends ExprEditor {

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getComponentType")) {
            // ReloaderFactory is unqualified, so it resolves only through the package import that
            // the calling processor adds to the class pool.
            m.replace("$_ = $proceed($$);" +
                "if (" + VmBooted.class.getName()+".booted && ReloaderFactory.getInstance().isReloadableClass($_)) {" +
                "  $_ = Object.class;" +
                "}");

        } else if (m.getMethodName().equals("methodType")) {
            // Example: methodType(r, C.class) with C reloadable runs as methodType(r,
            // Object.class). Only $2 is checked; other arguments pass through unchanged.
            m.replace("if (" + VmBooted.class.getName()+".booted && ReloaderFactory.getInstance().isReloadableClass($2)) {" +
                    "  $2 = Object.class;" +
                    "}" +
                    "$_ = $proceed($$);");
        }
    }
}
