/*
 * Routes the get and set methods of a class built from a java.lang.reflect.Field through that
 * Field itself when the field's declaring class is reloadable. The Field constructor stores the
 * Field, made accessible, in a new _field only for non-static fields of reloadable classes, and
 * sets it to null otherwise. Every non-static method whose name starts with get or set then gets a
 * prefix. While _field is non-null, that prefix answers through the Field method of the same name
 * and returns early.
 */
package org.zeroturnaround.javarebel.integration.yoko;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class YokoField extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.lang.reflect");

    // Add field
    CtField _field = CtField.make("private final java.lang.reflect.Field _field;", ctClass);
    ctClass.addField(_field);

    // Add "if (rebel) insertAfter" to the Field constructor
    CtConstructor constr = ctClass.getDeclaredConstructor(classPool.get(new String[] { Field.class.getName() }));
    // Both branches assign _field because it is declared final.
    constr.insertAfter("if (" + ReloaderFactory.class.getName() + "#getInstance().isReloadableClass($1.getDeclaringClass()) && !Modifier.isStatic($1.getModifiers())) {" +
                       "  _field = $1;" +
                       "  _field.setAccessible(true);" +
                       "}" +
                       "else {" +
                       "  _field = null;" +
                       "}");

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod method = methods[i];
      if (!Modifier.isStatic(method.getModifiers())) {
        if (method.getName().startsWith("get")) {
          // For getInt returning int, the prefix becomes "if (_field != null) { return (int)
          // _field.getInt(obj); }".
          method.insertBefore("if (_field != null) {" +
                              "  return (" + method.getReturnType().getName() + ") _field." + method.getName() + "(obj);" +
                              "}");
        }
        else if (method.getName().startsWith("set")) {
          method.insertBefore("if (_field != null) {" +
                              "  _field." + method.getName() + "(obj, val);" +
                              "  return;" +
                              "}");
        }
      }
    }
  }
}
