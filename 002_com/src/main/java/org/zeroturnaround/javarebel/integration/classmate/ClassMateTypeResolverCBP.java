package org.zeroturnaround.javarebel.integration.classmate;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.classmate.JrTypeResolver;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * ClassMate TypeResolver CBP: turning off the resolver's reload handling turns it off in its
 * type cache (see {@link ResolvedTypeCacheCBP}).
 */
public class ClassMateTypeResolverCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .skipIfNoField("_resolvedTypes")
        .importPackage("org.zeroturnaround.javarebel.classmate")
        .addInterface(JrTypeResolver.class)
        .addMethod("public void jrDisableReload() {"
            + "  if (_resolvedTypes instanceof JrResolvedTypeCache)"
            + "    ((JrResolvedTypeCache) _resolvedTypes).jrDisableReload();"
            + "}");
  }
}
