/*
 * Adds the VarHandleAccess interface to a class with a target field. Each added method casts
 * target and calls the same method on it, so info, receiver type and offset transfer all go
 * through the wrapped handle.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.methodhandle.MemberTypeRef;
import com.talnolio.jrebelbase.methodhandle.VarHandleAccess;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes a delegating handle VarHandleAccess by forwarding each method to its target. The target
 * must itself be VarHandleAccess, or the casts throw ClassCastException.
 */
public class VarHandleDelegateProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        classPool.importPackage("org.zeroturnaround.javarebel");

        ctClass.addInterface(classPool.get(VarHandleAccess.class.getName()));


        // The field is private and none of the added methods reads or writes it.
        ctClass.addField(CtField.make("private volatile " + MemberTypeRef.class.getName() + " __jrVarHandleInfo;", ctClass));

        // Reads the info from target on every call, so a setVarHandleInfo made through either
        // handle is seen through both.
        ctClass.addMethod(CtNewMethod.make(
                "public " + MemberTypeRef.class.getName() + " getVarHandleInfo() {" +
                "  return ((" + VarHandleAccess.class.getName() + ") target).getVarHandleInfo();" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make(
                "public void setVarHandleInfo(" + MemberTypeRef.class.getName() + " info) {" +
                "  ((" + VarHandleAccess.class.getName() + ") target).setVarHandleInfo(info);" +
                "}", ctClass));


        // Returns target's receiver type, so it follows whatever target reports after a reload.
        ctClass.addMethod(CtNewMethod.make(
                "public Class getReceiverType() {" +
                "  return ((" + VarHandleAccess.class.getName() + ") target).getReceiverType();" +
                "}", ctClass));

        // Passes oldVarHandle on unchanged. What gets copied depends on target's class, for
        // example the vmslot and definingClass copy that FieldFinalityProcessor adds.
        ctClass.addMethod(CtNewMethod.make(
                "public void transferOffset(Object oldVarHandle) {" +
                "  ((" + VarHandleAccess.class.getName() + ") target).transferOffset(oldVarHandle);" +
                "}", ctClass));

    }

}
