/*
 * Passes the processed class's newFieldAccessor method to ReflectionFactoryEditor, which preloads
 * the sun.reflect.Unsafe* classes it instantiates and guards its ensureClassInitialized calls.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReflectionFactoryProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, final ClassLoader loader, CtClass ctClass) throws Exception {
    // Looking up by name alone takes the first newFieldAccessor found and throws NotFoundException
    // if there is none.
    CtMethod m = ctClass.getDeclaredMethod("newFieldAccessor");
    m.instrument(new ReflectionFactoryEditor(this));
  }

}
