/*
 * Rewrites a class with Javassist so one of two methods returns null when the system class loader
 * is involved. process probes for a declared getAnnotation and guards it; if there is none, it
 * guards getCurrentApplicationName instead, and if that is missing too, NotFoundException leaves
 * process. Each guard saves the original body in a double-underscore copy, then replaces the
 * original with a check that returns null or delegates to the copy. The helper class is resolved
 * once into the static field, and its name is spliced into the generated source.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassLoaderGuardProcessor extends JavassistClassBytecodeProcessor
{
  // Lazily resolved class whose name is inlined into the generated method bodies
  static Class class$com$zeroturnaround$javarebel$RebelUtils2;

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception
  {
    try {
      // The result is unused; the lookup only probes, and its NotFoundException selects the
      // fallback guard.
      ctClass.getDeclaredMethod("getAnnotation");
      guardGetAnnotation(ctClass);
    } catch (NotFoundException nfe) {
      guardGetCurrentApplicationName(ctClass);
    }
  }

  private void guardGetAnnotation(CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    CtMethod method = ctClass.getDeclaredMethod("getAnnotation");

    // The copy must be added before setBody, because it is the only place the original body
    // survives for the delegating call.
    ctClass.addMethod(CtNewMethod.copy(method, "__getAnnotation", ctClass, null));

    // $1 is the first argument, compared by identity with the helper's system class loader; $$
    // forwards every argument unchanged to the copy.
    method.setBody("{"
      + "  if ($1 == "
      + (class$com$zeroturnaround$javarebel$RebelUtils2 == null ? (class$com$zeroturnaround$javarebel$RebelUtils2 = classForName("com.talnolio.javarebel.RebelUtils2")) : class$com$zeroturnaround$javarebel$RebelUtils2).getName() + ".getSystemClassLoader())"
      + "    return null;"
      + "  return __getAnnotation($$);"
      + "}");
  }

  private void guardGetCurrentApplicationName(CtClass ctClass)
    throws NotFoundException, CannotCompileException
  {
    CtMethod method = ctClass.getDeclaredMethod("getCurrentApplicationName");

    ctClass.addMethod(CtNewMethod.copy(method, "__getCurrentApplicationName", ctClass, null));

    // Null is returned when the context loader is the system loader itself; the copy is called
    // with no arguments.
    method.setBody("{"
      + "  if ("
      + (class$com$zeroturnaround$javarebel$RebelUtils2 == null ? (class$com$zeroturnaround$javarebel$RebelUtils2 = classForName("com.talnolio.javarebel.RebelUtils2")) : class$com$zeroturnaround$javarebel$RebelUtils2).getName() + ".getContextClassLoader() == "
      + (class$com$zeroturnaround$javarebel$RebelUtils2 == null ? (class$com$zeroturnaround$javarebel$RebelUtils2 = classForName("com.talnolio.javarebel.RebelUtils2")) : class$com$zeroturnaround$javarebel$RebelUtils2).getName() + ".getSystemClassLoader())"
      + "    return null;"
      + "  return __getCurrentApplicationName();"
      + "}");
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // The ClassNotFoundException is kept as the cause, so the unchecked error still reports the
      // failed lookup.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
