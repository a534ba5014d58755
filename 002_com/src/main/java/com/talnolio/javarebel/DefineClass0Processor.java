/*
 * Works on a class declaring defineClass0. It adds a static jrDefineClass0 wrapper that passes
 * each definition through ClassTransformHooks. When the class also has a nextUniqueNumber field,
 * it rewrites the proxy-class method so that defineClass0 calls there go through
 * DefineClass0Editor. The jrInterfaces local must be declared and assigned before that editor
 * runs, because its replacement code reads it.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds a jrDefineClass0 wrapper around defineClass0 and routes proxy class definition through reloadable proxies.
 */
public class DefineClass0Processor extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * DefineClass0Editor's replacement code calls the method by this name, so the two must agree.
   */
  public static final String jrDefineClass0Name = "jrDefineClass0";

  public DefineClass0Processor() {
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {

    // Skipping when jrDefineClass0 already exists keeps a repeated pass over the same class from
    // adding a duplicate method.
    if(JavassistUtil.hasDeclaredMethod(ct, "defineClass0") && !JavassistUtil.hasDeclaredMethod(ct, jrDefineClass0Name)) {
      StringBuilder sb = new StringBuilder();
      sb.append("public static Class ").append(jrDefineClass0Name).append("(ClassLoader loader, String name, byte[] b, int off, int len) {");
      sb.append("  if (!").append(VmBooted.class.getName()).append(".booted) {");
      sb.append("    return defineClass0(loader, name, b, off, len);");
      sb.append("  }");
      sb.append("  name = ").append(ClassTransformHooks.class.getName()).append("#getDotClassName(name, b, off, len);");
      sb.append("  Class result = null;");
      sb.append("  try {");
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#beforeDefineClass(loader, name, b, off, len);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      sb.append("    b = ").append(ClassTransformHooks.class.getName()).append("#transform(loader, name, b, off, len);");
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#afterTransformClass(loader, name);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      // b now holds the transformed bytes, so the define uses offset 0 and b.length instead of the
      // caller's off and len.
      sb.append("    result = defineClass0(loader, name, b, 0, b.length);");
      sb.append("  }");
      // afterDefineClass runs on every exit from the try, including the early returns, and sees
      // null if the define threw.
      sb.append("  finally {");
      sb.append("    ").append(ClassTransformHooks.class.getName()).append("#afterDefineClass(result, loader, name);");
      sb.append("  }");
      sb.append("  return result;");
      sb.append("}");

      ct.addMethod(CtMethod.make(sb.toString(), ct));
    }

    // A class without nextUniqueNumber keeps only the added wrapper; its proxy-class method is not
    // rewritten.
    if(!JavassistUtil.hasDeclaredField(ct, "nextUniqueNumber")) {
      return;
    }

    CtMethod method = findProxyClassMethod(ct);
    method.addLocalVariable("jrInterfaces", cp.get(Class[].class.getName()));
    // Copying the method's second parameter into jrInterfaces before instrumenting gives the
    // editor's replacement code the interface array.
    method.insertBefore("jrInterfaces = $2;");
    method.instrument(new DefineClass0Editor(this));
  }

  private CtMethod findProxyClassMethod(CtClass ct) throws NotFoundException {
    // getProxyClass0 is tried first. If the fallback getProxyClass is absent too, its
    // NotFoundException propagates out of process.
    try{
      return ct.getDeclaredMethod("getProxyClass0");
    } catch(NotFoundException nfe) {
      return ct.getDeclaredMethod("getProxyClass");
    }
  }
}
