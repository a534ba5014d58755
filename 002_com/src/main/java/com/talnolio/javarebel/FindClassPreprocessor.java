/*
 * Bytecode processor that imports packages for the snippets compiled against the pool. It creates
 * the interface com.sun.appserv.BytecodePreprocessor in the pool with an abstract
 * preprocess(String, byte[]) method. It then instruments findClass with PreprocessCallEditor, so
 * each preprocess call there is wrapped in ClassTransformHooks monitoring.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Defines the BytecodePreprocessor interface and wraps preprocess calls in findClass
 * with ClassTransformHooks monitoring.
 */
public class FindClassPreprocessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // These imports let source compiled against this pool name classes from these packages without
    // qualification.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("com.talnolio.javarebel.runtime");
    addPreprocessorInterface(pool, cc);
  }

  /**
   * The interface is created before findClass is looked up.
   */
  private void addPreprocessorInterface(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      CtClass out = pool.makeInterface("com.sun.appserv.BytecodePreprocessor");
      CtMethod method = CtNewMethod.make("public abstract byte[] preprocess(String className, byte[] classBytes);", out);
      out.addMethod(method);
      // The NotFoundException catch covers only a missing findClass, and the interface has already
      // been made in the pool by then.
      cc.getDeclaredMethod("findClass").instrument(new PreprocessCallEditor(this));
    } catch (NotFoundException e) {
      // no findClass method, nothing to instrument
    }
  }
}
