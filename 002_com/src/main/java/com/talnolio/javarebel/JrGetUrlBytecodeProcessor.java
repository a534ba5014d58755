/*
 * Uses Javassist on the target class. The imported packages let the compiled source use the short
 * names URL, Path and Resources. The class then gains the interface and a method compiled from
 * that source.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

import com.talnolio.jrebelbase.ResourceLocator;

/**
 * Adds the {@link ResourceLocator} interface and a jrGetURL implementation that resolves names against the class's 'dir' field.
 */
public class JrGetUrlBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.nio.file.Path");
    cp.importPackage("jdk.internal.module.Resources");
      
    ctClass.addInterface(cp.get(ResourceLocator.class.getName()));
    // The source reads a field named dir that the processed class must declare, and it returns
    // null when Resources.toFilePath gives no path.
    CtMethod method = CtNewMethod.make(
        "public URL jrGetURL(String name) {" +
        "  Path path = Resources.toFilePath(dir, name);" +
        "  if (path == null) return null;" +
        "  return path.toUri().toURL();" +
        "}", ctClass);
    ctClass.addMethod(method);
  }

}
