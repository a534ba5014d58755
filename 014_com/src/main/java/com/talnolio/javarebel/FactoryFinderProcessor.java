/*
 * Patches a find method of the processed class so that, while ReloadMonitor is active, a property
 * lookup for the requested factory id yields the fallback class name passed to find. process tries
 * find(String, String) first and falls back to find(Class, String) only when the first signature
 * is not declared. Either way, two local variables are added and filled at method entry, and an
 * editor then rewrites the getProperty and getSystemProperty calls in the body to compare against
 * and return them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes a factory finder's find method use the fallback class name
 * instead of the property lookup for the requested factory while
 * ReloadMonitor is active.
 */
public class FactoryFinderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      instrumentStringFind(pool, ctClass);
    } catch (NotFoundException e) {
      // A NotFoundException thrown here, when neither signature exists, is not caught and leaves
      // process.
      instrumentClassFind(pool, ctClass);
    }
  }


  private void instrumentStringFind(ClassPool pool, CtClass ctClass) 
  throws NotFoundException, CannotCompileException 
  {
    CtMethod ctMethod = ctClass.getDeclaredMethod("find", pool.get(new String [] { String.class.getName(), String.class.getName() }));
    // The locals must exist before insertBefore and instrument run, since both the entry snippet
    // and the editor's replacement code refer to them by name.
    ctMethod.addLocalVariable("_factoryId", pool.get(String.class.getName()));
    ctMethod.addLocalVariable("_fallbackClassName", pool.get(String.class.getName()));
    ctMethod.insertBefore(
      "{" +
      "  _factoryId = $1;" +
      "  _fallbackClassName = $2;" +
      "}");
    ctMethod.instrument(new FactoryPropertyEditor(this));
  }
  
  private void instrumentClassFind(ClassPool pool, CtClass ctClass) 
  throws NotFoundException, CannotCompileException 
  {
    CtMethod ctMethod = ctClass.getDeclaredMethod("find", pool.get(new String [] { Class.class.getName(), String.class.getName() }));
    ctMethod.addLocalVariable("_factoryId", pool.get(String.class.getName()));
    ctMethod.addLocalVariable("_fallbackClassName", pool.get(String.class.getName()));
    ctMethod.insertBefore(
      "{" +
      "  _factoryId = $1.getName();" +
      "  _fallbackClassName = $2;" +
      "}");
    ctMethod.instrument(new FactoryPropertyClassEditor(this));
  }
  
}
