/*
 * Rewrites a field VarHandle class so that reloaded code can update it. fieldOffset, receiverType
 * and fieldType become non-final, and each get-prefixed method gets a prologue that may swap its
 * second argument through pickTarget after a reload. Accessors are added to implement
 * VarHandleAccess, and the added __varHandleInfo field also marks the class as processed.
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

/**
 * Makes a field VarHandle class VarHandleAccess so its offset, receiver and target can be switched
 * after a reload.
 */
public class VarHandleFieldProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // Checking for the added field makes the processor safe to run twice, since adding the same
    // field and methods again would fail in Javassist.
    if (JavassistUtil.hasDeclaredField(clazz, "__varHandleInfo")) {
      // already processed
      return;
    }

    JavassistUtil.removeFinalModifer(clazz, "fieldOffset");
    JavassistUtil.removeFinalModifer(clazz, "receiverType");
    JavassistUtil.removeFinalModifer(clazz, "fieldType");

    for (CtMethod m : clazz.getDeclaredMethods()) {
      // The prologue reads $2, so every get-prefixed method here must take at least two
      // parameters.
      if(m.getName().startsWith("get")){
        m.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload() && "+VarHandleUtil.class.getName()+".canBeReloaded($2)) { " +
            " $2 = "+VarHandleUtil.class.getName()+".pickTarget($1, $2);" +
            "}");
      }
    }

    clazz.addInterface(cp.get(VarHandleAccess.class.getName()));

    clazz.addField(CtField.make("private " + MemberTypeRef.class.getName() + " __varHandleInfo;", clazz));

    clazz.addMethod(CtNewMethod.make("public " + MemberTypeRef.class.getName() + " getVarHandleInfo() { " +
        " return __varHandleInfo;" +
        "}", clazz));

    clazz.addMethod(CtNewMethod.make("public void setVarHandleInfo("+MemberTypeRef.class.getName()+" info) { " +
        " this.__varHandleInfo = info;" +
        "}", clazz));

    clazz.addMethod(CtNewMethod.make("public Class getReceiverType() { " +
        " return receiverType;" +
        "}", clazz));

    // Copies this handle's offset, receiver type and, only when the class declares it, field type
    // onto the old handle. Emitting the fieldType assignment conditionally keeps the generated
    // source compilable.
    clazz.addMethod(CtNewMethod.make("public void transferOffset(Object oldVarHandle) { " +
        " ((" + clazz.getName() + ")oldVarHandle).fieldOffset = this.fieldOffset;" +
        "  ((" + clazz.getName() + ")oldVarHandle).receiverType = this.receiverType;" +
        "  "+(JavassistUtil.hasDeclaredField(clazz, "fieldType")?"((" + clazz.getName() + ")oldVarHandle).fieldType = this.fieldType;":"")+
        "}", clazz));

  }
}
