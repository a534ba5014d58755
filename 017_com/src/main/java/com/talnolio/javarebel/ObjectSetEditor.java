package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * Object variant of the set rewrite: a versioned field is written by reflection, and no boxing is
 * needed.
 */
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
        // Advances __i on each keys or writeKeys read so that fields[__i] matches the key being
        // written.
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
            // The third argument of the replaced call is passed to rf.set as it is. Otherwise the
            // original setObject or putObject call runs.
            mc.replace(new StringBuffer()
                .append("{")
                .append("  boolean handled = false;")
                .append("  if (__isReloadableClass) {")
                .append("    Field rf = fields[__i].getField();")
                .append("    if (rf != null && ").append((ReloadContext.versionedFieldChecker == null ? (ReloadContext.versionedFieldChecker = ReloadContext.classForName("com.talnolio.javarebel.FieldAccessCache")) : ReloadContext.versionedFieldChecker).getName()).append(".isVersioned(rf)) {")
                .append("      rf.setAccessible(true);")
                .append("      rf.set(__obj, $3);")
                .append("      handled = true;")
                .append("    }")
                .append("  }")
                .append("  if (!handled) {")
                .append("    $_ = $proceed($$);")
                .append("  }")
                .append("}")
                .toString());
        }
    }
}
