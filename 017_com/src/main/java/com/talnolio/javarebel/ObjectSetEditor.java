/*
 * Write-side twin of ObjectGetEditor. Each access to a field named keys or writeKeys advances __i.
 * A setObject or putObject call on a versioned field of a reloadable class then stores its value
 * through reflection on fields[__i]. Any other call keeps its original behaviour.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjectSetEditor extends ExprEditor
{
    private final ReloadContext owner;

    ObjectSetEditor(ReloadContext owner)
    {
        this.owner = owner;
    }

    @Override
    public void edit(FieldAccess fa) throws CannotCompileException
    {
        if ("keys".equals(fa.getFieldName()) || "writeKeys".equals(fa.getFieldName()))
        {
            fa.replace("{  __i++;  $_ = $proceed();}");
        }
    }

    @Override
    public void edit(MethodCall mc) throws CannotCompileException
    {
        if ("setObject".equals(mc.getMethodName()) || "putObject".equals(mc.getMethodName()))
        {
            // $3 is the call's third argument, stored with Field.set on __obj. $proceed($$)
            // reissues the original call with all its arguments when the field is not handled
            // here.
            mc.replace("{"
                + "  boolean handled = false;"
                + "  if (__isReloadableClass) {"
                + "    Field rf = fields[__i].getField();"
                + "    if (rf != null && " + (ReloadContext.versionedFieldChecker == null ? (ReloadContext.versionedFieldChecker = ReloadContext.classForName("com.talnolio.javarebel.FieldAccessCache")) : ReloadContext.versionedFieldChecker).getName() + ".isVersioned(rf)) {"
                + "      rf.setAccessible(true);"
                + "      rf.set(__obj, $3);"
                + "      handled = true;"
                + "    }"
                + "  }"
                + "  if (!handled) {"
                + "    $_ = $proceed($$);"
                + "  }"
                + "}");
        }
    }
}
