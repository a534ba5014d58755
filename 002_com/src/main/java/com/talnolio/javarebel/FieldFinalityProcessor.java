/*
 * Lets a field handle hand its slot and defining class to an old handle, and report modifiers as
 * they are after a reload. The superclass gets an empty transferOffset so that the added override
 * can call super. vmslot and definingClass lose final so that transferOffset can write them into
 * the old handle. The added getModifiers applies the post-reload fix, and the isFinal calls in
 * checkSetterFieldFinality are redirected to read it.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FieldFinalityProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        try {
            // If the superclass already declares transferOffset, as VarHandleInfoProcessor also
            // adds it, the duplicate is ignored and the existing method is kept.
            ctClass.getSuperclass().addMethod(CtNewMethod.make(
                    "public void transferOffset(Object oldVarHandle) {}", ctClass.getSuperclass()));
        } catch (DuplicateMemberException dme) {
        }
        JavassistUtil.removeFinalModifer(ctClass, "vmslot");
        JavassistUtil.removeFinalModifer(ctClass, "definingClass");
        // Copies this handle's vmslot and definingClass into the old handle after the superclass
        // part has run. oldVarHandle must be of this class, or the cast throws ClassCastException.
        ctClass.addMethod(CtNewMethod.make(
                "public void transferOffset(Object oldVarHandle) {" +
                        "  super.transferOffset(oldVarHandle);" +
                        "  (("+ctClass.getName()+")oldVarHandle).vmslot = this.vmslot;" +
                        "  (("+ctClass.getName()+")oldVarHandle).definingClass = this.definingClass;" +
                "}", ctClass));
        // Declared without an access modifier, so it is package-private. Before a reload it
        // returns the superclass value unchanged.
        ctClass.addMethod(CtNewMethod.make(
                "int getModifiers() {" +
                "  int mod = super.getModifiers();" +
                "  if (!"+ReloadState.class.getName()+".beforeReload()) {" +
                "    mod = " + VarHandleUtil.class.getName()+".fixChangedFieldModifiers(mod, getDefiningClass(), getFieldName(), varType());" +
                "  }" +
                "  return mod;" +
                "}", ctClass));
        CtMethod m = ctClass.getDeclaredMethod("checkSetterFieldFinality");
        // Each isFinal call there now tests the value returned by getModifiers, so the finality
        // check sees the modifiers as fixed after a reload.
        m.instrument(new FinalityCheckEditor(this));
    }

}
