/*
 * Adds a prologue to each declared method with at least three parameters. After a reload, when
 * VarHandleUtil.canBeReloaded accepts the second or third argument, the prologue replaces the
 * second argument with pickTarget of the first and second. Methods with fewer parameters are
 * skipped because the snippet refers to $3.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VarHandleArgsProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    for (CtMethod m : clazz.getDeclaredMethods()) {
      if (m.getParameterTypes().length >= 3) {
        m.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload() && (" +
            ""+VarHandleUtil.class.getName()+".canBeReloaded($2) || "+VarHandleUtil.class.getName()+".canBeReloaded($3))) { " +
            " $2 = "+VarHandleUtil.class.getName()+".pickTarget($1, $2);" +
            "}");
      }
    }
  }
}
