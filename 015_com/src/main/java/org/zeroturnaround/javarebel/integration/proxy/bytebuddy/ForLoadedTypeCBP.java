/*
 * Rewrites a loaded type class so it implements JrType. It gains jrGetOrigin, which returns its
 * own type field, and a jrClearCaches method. It also gets a guard at the start of getSuperClass.
 * Each body is Javassist source compiled against the patched class, so every field it names must
 * exist there.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ForLoadedTypeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the getSuperClass source below name BuilderContext without its package.
    cp.importPackage(BuilderContext.class.getName());
    ctClass.addInterface(cp.get(JrType.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "public Class jrGetOrigin() {" +
            "  return type;" +
            "}", ctClass));

    // Caches are cleared only when both fields exist; otherwise an empty jrClearCaches is still
    // added, so callers always find the method.
    if (JavassistUtil.hasDeclaredField(ctClass, "declaredMethods") && JavassistUtil.hasDeclaredField(ctClass, "declaredFields")) {
      ctClass.addMethod(CtNewMethod.make(
          "public void jrClearCaches() {" +
              "  this.declaredFields = null;" +
              "  this.declaredMethods = null;" +
              "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
          "public void jrClearCaches() {}", ctClass));
    }

    try {
      // When the wrapped type is AccessibleObject, the superclass comes from
      // BuilderContext.getJRebelSuperClass() instead. If this source does not compile, the guard
      // is dropped and the earlier additions stay.
      ctClass.getDeclaredMethod("getSuperClass").insertBefore("if(java.lang.reflect.AccessibleObject.class == type) {" +
          "  return " + ctClass.getPackageName() + ".TypeDescription$Generic$OfNonGenericType$ForLoadedType.of(BuilderContext.getJRebelSuperClass());" +
          "}");
    } catch (CannotCompileException e) {

    }
  }


}
