/*
 * Finds transform(ClassLoader, String, Class, ProtectionDomain, byte[]) and rewrites the accept
 * calls inside it through TransformAcceptCallEditor. A missing method is not caught, so the
 * NotFoundException leaves process.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassLoaderTransformProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The parameter types are resolved through the pool, so only this exact overload is matched.
    CtMethod method = ctClass.getDeclaredMethod("transform", new CtClass[] {
        cp.get(ClassLoader.class.getName()),
        cp.get(String.class.getName()),
        cp.get(Class.class.getName()),
        cp.get(ProtectionDomain.class.getName()),
        cp.get(byte[].class.getName())
    });
    method.instrument(new TransformAcceptCallEditor(this));
  }
}
