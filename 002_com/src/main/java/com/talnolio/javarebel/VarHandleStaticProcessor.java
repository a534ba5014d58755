/*
 * Static-field counterpart of the field processor: it makes base, fieldOffset and fieldType
 * non-final and implements VarHandleAccess. Each get-prefixed method gets a prologue that calls
 * updateStaticReceiverType on the first argument after a reload. __varHandleInfo both stores the
 * MemberTypeRef and marks the class as processed, so a second pass returns early.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.MemberTypeRef;
import com.talnolio.jrebelbase.methodhandle.VarHandleAccess;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class VarHandleStaticProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    if (JavassistUtil.hasDeclaredField(clazz, "__varHandleInfo")) {
      // already processed
      return;
    }

    JavassistUtil.removeFinalModifer(clazz, "base");
    JavassistUtil.removeFinalModifer(clazz, "fieldOffset");
    JavassistUtil.removeFinalModifer(clazz, "fieldType");

    for (CtMethod m : clazz.getDeclaredMethods()) {
      // The prologue reads $1, so each get-prefixed method must take at least one parameter.
      if(m.getName().startsWith("get")){
        m.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload()) { " +
            " "+VarHandleUtil.class.getName()+".updateStaticReceiverType($1);" +
            "}");
      }
    }

    clazz.addInterface(cp.get(VarHandleAccess.class.getName()));

    clazz.addField(CtField.make("private volatile " + MemberTypeRef.class.getName() + " __varHandleInfo;", clazz));

    clazz.addMethod(CtNewMethod.make("public " + MemberTypeRef.class.getName() + " getVarHandleInfo() { " +
        " return __varHandleInfo;" +
        "}", clazz));

    clazz.addMethod(CtNewMethod.make("public void setVarHandleInfo("+MemberTypeRef.class.getName()+" info) { " +
        " this.__varHandleInfo = info;" +
        "}", clazz));

    // getReceiverType always returns null here, and transferOffset copies nothing onto the old
    // handle, unlike the field variant.
    clazz.addMethod(CtNewMethod.make("public Class getReceiverType() { " +
        " return null;" +
        "}", clazz));

    clazz.addMethod(CtNewMethod.make("public void transferOffset(Object oldVarHandle) {" +
        "}", clazz));

  }
}
