package org.zeroturnaround.jrebel.weld1.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds jrClearResolverCaches(), which clears the bean manager's resolvers after a reload.
 */
public class BeanManagerImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    StringBuilder clear = new StringBuilder();
    for (String name : new String[] { "beanResolver", "observerResolver", "decoratorResolver", "interceptorResolver", "nameBasedResolver" }) {
      CtField resolver = JavassistUtil.getDeclaredField(ctClass, name);
      if (resolver != null && JavassistUtil.hasMethod(resolver.getType(), "clear")) {
        clear.append("if (this." + name + " != null) this." + name + ".clear();");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public void jrClearResolverCaches() {" + clear + "}", ctClass));
  }
}
