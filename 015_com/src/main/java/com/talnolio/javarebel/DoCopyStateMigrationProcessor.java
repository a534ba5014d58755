package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import com.talnolio.jrebelbase.facade.FieldStateHelper;

/**
 * <p>
 * Forces state migration of the second argument of <code>doCopy</code>
 * before the method runs.
 * </p>
 *
 */
public class DoCopyStateMigrationProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod method = cc.getDeclaredMethod("doCopy");
    // Reassigns parameter 2 before the original body, so the whole method sees what
    // forceStateMigrate returned rather than the caller's argument.
    method.insertBefore("$2 = " + FieldStateHelper.class.getName() + ".forceStateMigrate($2, true);");
  }
}
