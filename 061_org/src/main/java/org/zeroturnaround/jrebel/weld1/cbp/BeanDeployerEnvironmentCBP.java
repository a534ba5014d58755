package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds jrReset(), which empties the environment's bean, observer and disposal method collections before
 * a redeploy.
 */
public class BeanDeployerEnvironmentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass mapType = cp.get("java.util.Map");
    CtClass collectionType = cp.get("java.util.Collection");
    StringBuilder clear = new StringBuilder();
    for (CtField f : ctClass.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers()) && (f.getType().subtypeOf(mapType) || f.getType().subtypeOf(collectionType))) {
        clear.append("if (this." + f.getName() + " != null) this." + f.getName() + ".clear();");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void jrReset() {" + clear + "}", ctClass));
  }
}
