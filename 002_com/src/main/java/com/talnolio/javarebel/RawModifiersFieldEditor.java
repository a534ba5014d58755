/*
 * Rewrites reads of a field named rawModifiers so that, after a reload, the value read passes
 * through VarHandleUtil.fixChangedFieldModifiers. It uses the enclosing object's
 * getReferenceClass(), getMethodName() and fieldClass. Writes, and reads of other fields, are
 * unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class RawModifiersFieldEditor extends ExprEditor {

    final FieldModifiersProcessor owner;

    RawModifiersFieldEditor(FieldModifiersProcessor owner) {
        this.owner = owner;
    }

    @Override
    public void edit(FieldAccess fieldAccess) throws CannotCompileException {
        if (fieldAccess.isReader() && "rawModifiers".equals(fieldAccess.getFieldName())) {

            // The original read runs first, so $_ holds the stored value; before a reload it is
            // returned as read. The inserted code compiles only where getReferenceClass,
            // getMethodName and fieldClass are reachable from the edited method.
            fieldAccess.replace("$_ = $proceed($$);" +
                "if (!"+ReloadState.class.getName()+".beforeReload()) {" +
                "  $_ = " + VarHandleUtil.class.getName()+".fixChangedFieldModifiers($_, getReferenceClass(), getMethodName(), fieldClass);" +
                "}");
        }
    }
}
