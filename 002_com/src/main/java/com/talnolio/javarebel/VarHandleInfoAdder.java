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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VarHandleInfoAdder extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // This field marks a class as already processed, so a second run adds no duplicate members.
    if (JavassistUtil.hasDeclaredField(cc, "__jrVarHandleInfo")) {
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");

    // Throws if populateMHs is not declared.
    CtMethod populateMHs = cc.getDeclaredMethod("populateMHs");
    // for reloadable classes, populate the handles as if the class were Object
    populateMHs.insertBefore("if (" + VmBooted.class.getName() + ".booted && ReloaderFactory.getInstance().isReloadableClass($1)) {" +
                                      "  $1 = Object.class;" +
                                      "}");

    // The volatile field and the three methods added below serve VarHandleAccess. Volatile lets a
    // value from setVarHandleInfo be seen by other threads, and getReceiverType always returns
    // null.
    cc.addInterface(cp.get(VarHandleAccess.class.getName()));
    // field and accessors holding the var handle info
    cc.addField(CtField.make("private volatile " + MemberTypeRef.class.getName() + " __jrVarHandleInfo;", cc));
    cc.addMethod(CtNewMethod.make("public " + MemberTypeRef.class.getName() + " getVarHandleInfo() {" +
                                          "  return __jrVarHandleInfo;" +
                                          "}", cc));
    cc.addMethod(CtNewMethod.make("public void setVarHandleInfo(" + MemberTypeRef.class.getName() + " info) {" +
                                          "  this.__jrVarHandleInfo = info;" +
                                          "}", cc));
    cc.addMethod(CtNewMethod.make("public Class getReceiverType() {" +
                                          "  return null;" +
                                          "}", cc));

    try {
      // Adds an empty transferOffset to the superclass. DuplicateMemberException means it already
      // has one, as when an earlier subclass added it.
      cc.getSuperclass().addMethod(CtNewMethod.make("public void transferOffset(Object oldVarHandle) {}", cc.getSuperclass()));
    }
    catch (DuplicateMemberException ex) {
      // the superclass already has this method
    }
  }
}
