/*
 * Runs one LoggerCallEditor over the bodies of every declared constructor and method of the
 * processed class, then runs a BootClassEditor, built with the class itself, over the methods
 * only.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Applies a LoggerCallEditor to every constructor and method of the class,
 * and a BootClassEditor to every method.
 * 
 * @see LoggerCallEditor
 * @see BootClassEditor
 */
public class InstrumentAllProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // A single editor instance is shared by all constructors and methods of the class.
    LoggerCallEditor editor = new LoggerCallEditor(this);
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      ctConstructors[i].instrument(editor);
    }
    CtMethod[] ctMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < ctMethods.length; i++) {
      ctMethods[i].instrument(editor);
      // Each method gets a new BootClassEditor, applied after the logger editor has already
      // rewritten that method's calls.
      ctMethods[i].instrument(new BootClassEditor(this, ctClass));
    }
  }
  
}
