/*
 * Adds a final reflective Field to the processed class and sets it in the constructor that takes a
 * Field. The Field is kept only when its declaring class is reloadable according to
 * ReloaderFactory and the field is not static; otherwise the stored value is null. Each non-static
 * method whose name starts with "get" or "set" then gets a prefix that, when a Field is stored,
 * calls the java.lang.reflect.Field method of the same name and returns, skipping the method's own
 * body.
 */
package org.zeroturnaround.javarebel.integration.yoko;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class YokoField extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.reflect");
    // First, add the field that will be used to forward calls.
    ctClass.addField(CtField.make("private final java.lang.reflect.Field _field;", ctClass));
    // Patch the constructor taking a Field.
    ctClass.getDeclaredConstructor(
        new CtClass[] {
            classPool.get(Field.class.getName())
        }
    ).insertAfter(
        "if (" + ReloaderFactory.class.getName() + "#getInstance().isReloadableClass($1.getDeclaringClass()) &&" +
        "    !Modifier.isStatic($1.getModifiers())) {" +
        "  _field = $1;" +
        "  _field.setAccessible(true);" +
        "}" +
        "else {" +
        "  _field = null;" +
        "}"
    );
    // Patch the non-static getters and setters.
    CtMethod[] ctMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < ctMethods.length; i++) {
      CtMethod ctMethod = ctMethods[i];
      if (!Modifier.isStatic(ctMethod.getModifiers())) {
        // Example: getInt gets "return (int) _field.getInt(obj);", where the cast uses the
        // method's own return type and obj must name its parameter.
        if (ctMethod.getName().startsWith("get")) {
          ctMethod.insertBefore(
              "if (_field != null) {" +
              "  return (" + ctMethod.getReturnType().getName() + ") _field." + ctMethod.getName() + "(obj);" +
              "}"
          );
        }
        else if (ctMethod.getName().startsWith("set")) {
          // Example: setLong gets "_field.setLong(obj, val); return;", which relies on parameters
          // named obj and val.
          ctMethod.insertBefore(
              "if (_field != null) {" +
              "  _field." + ctMethod.getName() + "(obj, val);" +
              "  return;" +
              "}"
          );
        }
      }
    }
  }

}
