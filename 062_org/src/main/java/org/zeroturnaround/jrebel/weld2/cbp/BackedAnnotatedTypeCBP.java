package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrSlimAnnotatedType on backed annotated types: hasChanged() tells whether the class was
 * reloaded after the type was read, and getLatest() then reads the class again.
 */
public class BackedAnnotatedTypeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addField(CtField.make("private long _creationTimestamp = 0L;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("_creationTimestamp = System.currentTimeMillis();"
            + "org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry.getInstance().addClass(this.javaClass);");
      }
    }
    ctClass.addInterface(cp.get("org.jboss.weld.annotated.slim.JrSlimAnnotatedType"));
    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() {"
        + "  return org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry.getInstance().hasChanged(this.javaClass, this._creationTimestamp);"
        + "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.annotated.slim.SlimAnnotatedType getLatest() {"
        + "  org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(this.javaClass);"
        + "  if (!hasChanged()) return this;"
        + "  return org.jboss.weld.annotated.slim.backed.BackedAnnotatedType.of(this.javaClass, this.sharedObjectCache, this.reflectionCache,"
        + "      this.identifier.getContextId(), this.identifier.getBdaId());"
        + "}", ctClass));
  }
}
