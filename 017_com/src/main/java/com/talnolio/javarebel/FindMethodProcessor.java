/*
 * Instruments a find method that takes a factory id and a fallback class name, trying find(String,
 * String) first and falling back to find(Class, String). Each path adds two locals, assigns them
 * from the arguments at method entry, and then runs a property editor over the method's calls. The
 * editors' replacement source reads those locals, so they must be declared and assigned before the
 * calls are rewritten.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the {@code find} method return the fallback class name for its
 * factory id while the reentry guard is active.
 *
 * @see StringFindPropertyEditor
 * @see ClassFindPropertyEditor
 */
public class FindMethodProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Cache String.class and Class.class, taken from array component types, so both paths look their
   * names up once.
   */
  static Class<?> _stringclass;
  static Class<?> _classclass;

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      instrumentStringFind(classPool, ctClass);
    } catch (NotFoundException e) {
      instrumentClassFind(classPool, ctClass);
    }
  }

  private void instrumentStringFind(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod findMethod = ctClass.getDeclaredMethod("find", classPool.get(
        new String[] {
            _stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName(),
            _stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()
        }));

    findMethod.addLocalVariable("_factoryId",
        classPool.get(_stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()));
    findMethod.addLocalVariable("_fallbackClassName",
        classPool.get(_stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()));

    StringBuffer expr = new StringBuffer();
    expr.append("{");
    expr.append("  _factoryId = $1;");
    expr.append("  _fallbackClassName = $2;");
    expr.append("}");
    findMethod.insertBefore(expr.toString());

    // redirect property lookups of the factory id to the fallback class name
    findMethod.instrument(new StringFindPropertyEditor(this));
  }

  private void instrumentClassFind(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod findMethod = ctClass.getDeclaredMethod("find", classPool.get(
        new String[] {
            _classclass != null ? _classclass.getName() : (_classclass = new Class[0].getClass().getComponentType()).getName(),
            _stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()
        }));

    findMethod.addLocalVariable("_factoryId",
        classPool.get(_stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()));
    findMethod.addLocalVariable("_fallbackClassName",
        classPool.get(_stringclass != null ? _stringclass.getName() : (_stringclass = new String[0].getClass().getComponentType()).getName()));

    StringBuffer expr = new StringBuffer();
    expr.append("{");
    // The Class overload turns its first argument into a name, so for class a.B the editor later
    // compares "a.B" with each property key.
    expr.append("  _factoryId = $1.getName();");
    expr.append("  _fallbackClassName = $2;");
    expr.append("}");
    findMethod.insertBefore(expr.toString());

    findMethod.instrument(new ClassFindPropertyEditor(this));
  }

}
