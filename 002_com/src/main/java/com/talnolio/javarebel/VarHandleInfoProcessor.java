/*
 * Makes three separate edits to one handle class: a populateMHs prologue, the VarHandleAccess
 * members, and an empty transferOffset on the superclass. The info field is volatile, so a
 * MemberTypeRef set by one thread is visible to later getVarHandleInfo calls from others. The
 * superclass stub lets a subclass override call super.transferOffset, as the one
 * FieldFinalityProcessor adds does.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.MemberTypeRef;
import com.talnolio.jrebelbase.methodhandle.VarHandleAccess;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the handle class VarHandleAccess: it stores a MemberTypeRef, reports its defining class as
 * the receiver type, and keeps reloadable classes out of populateMHs.
 */
public class VarHandleInfoProcessor extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The prologue below names ReloaderFactory without its package.
        classPool.importPackage("org.zeroturnaround.javarebel");

        CtMethod populateMHs = ctClass.getDeclaredMethod("populateMHs");
        // After boot, each of the first two arguments is replaced by Object if it is reloadable,
        // before the original body reads it; before boot, both pass unchanged. Example: a
        // reloadable $1 and a non-reloadable $2 leave only $1 changed.
        populateMHs.insertBefore("if (" + VmBooted.class.getName() + ".booted) {" +
                "  if (ReloaderFactory.getInstance().isReloadableClass($1)) {" +
                "    $1 = Object.class;" +
                "  }" +
                "  if (ReloaderFactory.getInstance().isReloadableClass($2)) {" +
                "    $2 = Object.class;" +
                "  }" +
                "}");

        ctClass.addInterface(classPool.get(VarHandleAccess.class.getName()));


        ctClass.addField(CtField.make("private volatile " + MemberTypeRef.class.getName() + " __jrVarHandleInfo;", ctClass));

        ctClass.addMethod(CtNewMethod.make(
                "public " + MemberTypeRef.class.getName() + " getVarHandleInfo() {" +
                "  return __jrVarHandleInfo;" +
                "}", ctClass));

        ctClass.addMethod(CtNewMethod.make(
                "public void setVarHandleInfo(" + MemberTypeRef.class.getName() + " info) {" +
                "  this.__jrVarHandleInfo = info;" +
                "}", ctClass));


        // Computed from getDefiningClass() on each call, so it reflects any later change to the
        // defining class.
        ctClass.addMethod(CtNewMethod.make(
                "public Class getReceiverType() {" +
                "  return getDefiningClass();" +
                "}", ctClass));

        try {
            // If the superclass already declares transferOffset, as FieldFinalityProcessor also
            // adds it, the duplicate is ignored.
            ctClass.getSuperclass().addMethod(CtNewMethod.make(
                    "public void transferOffset(Object oldVarHandle) {}", ctClass.getSuperclass()));
        } catch (DuplicateMemberException dme) {
        }

    }

}
