/*
 * Javassist editor that lets getObject calls read a versioned field through reflection. Each
 * access to a field named keys or readKeys first advances __i, and the replaced getObject call
 * then uses fields[__i].getField(). When the class is reloadable and FieldAccessCache reports that
 * field as versioned, the value comes from Field.get on __obj. Otherwise the original call
 * proceeds with its own arguments.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjectGetEditor extends ExprEditor
{
    private final ReloadContext owner;

    ObjectGetEditor(ReloadContext owner)
    {
        this.owner = owner;
    }

    @Override
    public void edit(FieldAccess fa) throws CannotCompileException
    {
        if ("keys".equals(fa.getFieldName()) || "readKeys".equals(fa.getFieldName()))
        {
            fa.replace("{  __i++;  $_ = $proceed();}");
        }
    }

    @Override
    public void edit(MethodCall mc) throws CannotCompileException
    {
        if ("getObject".equals(mc.getMethodName()))
        {
            // The snippet compiles only where __i, fields, __isReloadableClass and __obj are in
            // scope. The checker class appears only by name, taken when this edit runs.
            mc.replace("{"
                + "  boolean handled = false;"
                + "  if (__isReloadableClass) {"
                + "    Field rf = fields[__i].getField();"
                + "    if (rf != null && " + (ReloadContext.versionedFieldChecker == null ? (ReloadContext.versionedFieldChecker = ReloadContext.classForName("com.talnolio.javarebel.FieldAccessCache")) : ReloadContext.versionedFieldChecker).getName() + ".isVersioned(rf)) {"
                + "      rf.setAccessible(true);"
                + "      $_ = rf.get(__obj);"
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
