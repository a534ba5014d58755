/*
 * Extends the ObjectSetEditor scheme to primitive setters, in both the set and put forms. Each
 * access to a field named keys or writeKeys advances __i. A matching call on a versioned field of
 * a reloadable class boxes its third argument and stores it through reflection on fields[__i].
 * Calls whose names match nothing are left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimitiveSetEditor extends ExprEditor
{
    private final ReloadContext owner;

    PrimitiveSetEditor(ReloadContext owner)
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
        // Holds a boxing constructor prefix, not a full expression; the replacement appends ($3),
        // so putInt or setInt gives new Integer($3).
        String accessor = null;
        if ("setBoolean".equals(mc.getMethodName()) || "putBoolean".equals(mc.getMethodName()))
        {
            accessor = "new Boolean";
        }
        else
        if ("setByte".equals(mc.getMethodName()) || "putByte".equals(mc.getMethodName()))
        {
            accessor = "new Byte";
        }
        else
        if ("setChar".equals(mc.getMethodName()) || "putChar".equals(mc.getMethodName()))
        {
            accessor = "new Character";
        }
        else
        if ("setShort".equals(mc.getMethodName()) || "putShort".equals(mc.getMethodName()))
        {
            accessor = "new Short";
        }
        else
        if ("setInt".equals(mc.getMethodName()) || "putInt".equals(mc.getMethodName()))
        {
            accessor = "new Integer";
        }
        else
        if ("setFloat".equals(mc.getMethodName()) || "putFloat".equals(mc.getMethodName()))
        {
            accessor = "new Float";
        }
        else
        if ("setLong".equals(mc.getMethodName()) || "putLong".equals(mc.getMethodName()))
        {
            accessor = "new Long";
        }
        else
        if ("setDouble".equals(mc.getMethodName()) || "putDouble".equals(mc.getMethodName()))
        {
            accessor = "new Double";
        }
        // Null when the name matched no primitive setter or put method; such calls keep their
        // original bytecode.
        if (accessor != null)
        {
            // Field.set unboxes a wrapper for a primitive field, so boxing $3 lets one reflective
            // call serve all eight types. For a setDouble call whose third argument is 2.5, the
            // snippet stores new Double(2.5) through rf.set(__obj, val).
            mc.replace("{"
                + "  boolean handled = false;"
                + "  if (__isReloadableClass) {"
                + "    Field rf = fields[__i].getField();"
                + "    if (rf != null && " + (ReloadContext.versionedFieldChecker == null ? (ReloadContext.versionedFieldChecker = ReloadContext.classForName("com.talnolio.javarebel.FieldAccessCache")) : ReloadContext.versionedFieldChecker).getName() + ".isVersioned(rf)) {"
                + "      rf.setAccessible(true);"
                + "      Object val = " + accessor + "($3);"
                + "      rf.set(__obj, val);"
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
