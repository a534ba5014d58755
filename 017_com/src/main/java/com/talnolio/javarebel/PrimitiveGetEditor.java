/*
 * Extends the ObjectGetEditor scheme to the eight primitive getters. Each access to a field named
 * keys or readKeys advances __i. A getBoolean through getDouble call on a versioned field of a
 * reloadable class is then answered by reflection on fields[__i]. Other method calls stay as they
 * are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimitiveGetEditor extends ExprEditor
{
    private final ReloadContext owner;

    PrimitiveGetEditor(ReloadContext owner)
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
        // Picks the unboxing expression for the method's name. Field.get returns a primitive
        // boxed, so the value has to be cast back: getInt yields ((Integer) val).intValue().
        String accessor = null;
        if ("getBoolean".equals(mc.getMethodName()))
        {
            accessor = "((Boolean) val).booleanValue()";
        }
        else
        if ("getByte".equals(mc.getMethodName()))
        {
            accessor = "((Byte) val).byteValue()";
        }
        else
        if ("getChar".equals(mc.getMethodName()))
        {
            accessor = "((Character) val).charValue()";
        }
        else
        if ("getShort".equals(mc.getMethodName()))
        {
            accessor = "((Short) val).shortValue()";
        }
        else
        if ("getInt".equals(mc.getMethodName()))
        {
            accessor = "((Integer) val).intValue()";
        }
        else
        if ("getFloat".equals(mc.getMethodName()))
        {
            accessor = "((Float) val).floatValue()";
        }
        else
        if ("getLong".equals(mc.getMethodName()))
        {
            accessor = "((Long) val).longValue()";
        }
        else
        if ("getDouble".equals(mc.getMethodName()))
        {
            accessor = "((Double) val).doubleValue()";
        }
        // A null accessor means the name matched no primitive getter, and the call is not
        // replaced.
        if (accessor != null)
        {
            // The cast holds only when the field's primitive type matches the getter. For getLong,
            // the versioned branch becomes Object val = rf.get(__obj); $_ = ((Long)
            // val).longValue(); and any other case falls through to $proceed($$).
            mc.replace("{"
                + "  boolean handled = false;"
                + "  if (__isReloadableClass) {"
                + "    Field rf = fields[__i].getField();"
                + "    if (rf != null && " + (ReloadContext.versionedFieldChecker == null ? (ReloadContext.versionedFieldChecker = ReloadContext.classForName("com.talnolio.javarebel.FieldAccessCache")) : ReloadContext.versionedFieldChecker).getName() + ".isVersioned(rf)) {"
                + "      rf.setAccessible(true);"
                + "      Object val = rf.get(__obj);"
                + "      $_ = " + accessor + ";"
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
