/*
 * Javassist expression editor that rewrites `new` expressions for the compact enum set classes.
 * Once the VM has booted and the reloader reports the constructor's first argument as reloadable,
 * RegularEnumSet is built as JumboEnumSet and MiniEnumSet as HugeEnumSet. In every other case the
 * original construction proceeds.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class EnumSetEditor extends ExprEditor {

    final EnumSetClassProcessor transformer;

    EnumSetEditor(EnumSetClassProcessor transformer) {
        this.transformer = transformer;
    }

    /**
     * Replace RegularEnumSet and MiniEnumSet creation with JumboEnumSet and HugeEnumSet for reloadable classes.
     */
    @Override
    public void edit(NewExpr e) throws CannotCompileException {
        String className = e.getClassName();
        boolean regular = className.equals("java.util.RegularEnumSet");
        boolean mini = className.equals("java.util.MiniEnumSet");

        if (regular || mini) {
            // In the replacement source, $1 is the first constructor argument, $$ is all
            // arguments, $_ is the result and $proceed is the original constructor, so both
            // branches receive the same arguments. Expressions for any other class are left
            // untouched.
            e.replace("if (" + VmBooted.class.getName() + ".booted"
                    + " && ReloaderFactory.getInstance().isReloadableClass($1)) {"
                    + "  $_ = new java.util." + (regular?"JumboEnumSet":"HugeEnumSet") + "($$);"
                    + "}else {"
                    + "  $_ = $proceed($$);"
                    + "}"
            );
        }
    }
}
