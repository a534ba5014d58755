/*
 * Adds a static jrDefineClass method to the given class and points its native define calls at it,
 * in up to two independent forms. A matching five-parameter defineClass gets a seven-parameter
 * wrapper around ClassLoader.defineClass1, applied by DefineClass1Editor. An eight-parameter
 * defineClass taking a lookup class and flags gets a ten-parameter wrapper around
 * ClassLoader.defineClass0, applied by DefineClass0ReplaceEditor. Both wrappers skip their hooks
 * until VmBooted.booted is true.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.HiddenClassHandler;

import java.security.ProtectionDomain;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefineClassProcessor2 extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod jsMethod = JavassistUtil.getDeclaredMethod(ct, "defineClass", ClassLoader.class.getName(),
                                                        String.class.getName(), byte[].class.getName(),
                                                        ProtectionDomain.class.getName(),  String.class.getName());
    // java.lang.ClassLoader's own define, whose defineClass1 call takes the same arguments.
    if (jsMethod == null) {
      // Looked up only when the first shape is absent, so at most one method is instrumented with
      // DefineClass1Editor.
      jsMethod = JavassistUtil.getDeclaredMethod(ct, "defineClass", String.class.getName(), byte[].class.getName(),
                                                 int.class.getName(), int.class.getName(), ProtectionDomain.class.getName());
    }

    if(jsMethod != null) {
      StringBuilder sb = new StringBuilder();
      // The seven parameters must match the arguments of the replaced defineClass1 calls, because
      // DefineClass1Editor forwards them with $$.
      sb.append("public static Class jrDefineClass(");
      sb.append("    ClassLoader loader, ");
      sb.append("    String name, byte[] b, ");
      sb.append("    int off, ");
      sb.append("    int len, ");
      sb.append("    java.security.ProtectionDomain pd, ");
      sb.append("    String source) {");
      sb.append("  if (!").append(VmBooted.class.getName()).append(".booted) {");
      sb.append("    return ClassLoader.defineClass1(loader, name, b, off, len, pd, source);");
      sb.append("  }");
      sb.append("  name = ").append(ClassTransformHooks.class.getName()).append("#getDotClassName(name, b, off, len);");
      sb.append("  Class result = null;");
      sb.append("  try {");
      // Each step can end the call: beforeDefineClass may return an existing class, transform then
      // replaces the bytes, and afterTransformClass may still return a class before anything is
      // defined.
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#beforeDefineClass(loader, name, b, off, len);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      sb.append("    b = ").append(ClassTransformHooks.class.getName()).append("#transform(loader, name, b, off, len);");
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#afterTransformClass(loader, name);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      // b now holds the transformed bytes, so the define uses offset 0 and b.length rather than
      // the caller's off and len.
      sb.append("    result = ClassLoader.defineClass1(loader, name, b, 0, b.length, pd, source);");
      sb.append("  }");
      sb.append("  finally {");
      // afterDefineClass runs on every way out, including early returns, and sees null if the
      // define threw.
      sb.append("    ").append(ClassTransformHooks.class.getName()).append("#afterDefineClass(result, loader, name);");
      sb.append("  }");
      sb.append("  return result;");
      sb.append("}");

      CtMethod method = CtNewMethod.make(sb.toString(), ct);
      ct.addMethod(method);

      // Instrumenting only jsMethod, after addMethod, means jrDefineClass already exists for the
      // replacement code, while the defineClass1 calls inside the new wrapper stay direct.
      jsMethod.instrument(new DefineClass1Editor(this));
    }



    // This check runs whether or not the first shape matched; if both match, ct gets two
    // jrDefineClass overloads, with seven and ten parameters.
    CtMethod j9Method = JavassistUtil.getDeclaredMethod(ct, "defineClass", ClassLoader.class.getName(),
                                                        Class.class.getName(), String.class.getName(),
                                                        byte[].class.getName(),  ProtectionDomain.class.getName(),
                                                        boolean.class.getName(), int.class.getName(), Object.class.getName());

    if(j9Method != null) {
      StringBuilder sb = new StringBuilder();
      sb.append("public static Class jrDefineClass(");
      sb.append("    ClassLoader loader, ");
      sb.append("    Class lookup, ");
      sb.append("    String name, ");
      sb.append("    byte[] b, ");
      sb.append("    int off, ");
      sb.append("    int len, ");
      sb.append("    java.security.ProtectionDomain pd, ");
      sb.append("    boolean initialize, ");
      sb.append("    int flags, ");
      sb.append("    Object classData) {");
      sb.append("  if (!").append(VmBooted.class.getName()).append(".booted) {");
      // Before boot the arguments pass through as given, except that offset and length become 0
      // and b.length.
      sb.append("    return ClassLoader.defineClass0(loader, lookup, name, b, 0, b.length, pd, initialize, flags, classData);");
      sb.append("  }");

      sb.append("  Class result = null;");
      // flag 2 marks a hidden class
      sb.append("  if ((flags & ").append(2).append(") != 0) {");
      // For flags 3 (binary 11) the mask gives 2, so this hidden-class branch runs; for flags 1 it
      // gives 0 and the call falls through. HiddenClassHandler transforms the bytes before the
      // name is read from them, and the define hooks are skipped.
      sb.append("    try {");
      sb.append("      b = ").append(HiddenClassHandler.class.getName()).append("#transform(loader, name, b, off, len, lookup);");
      sb.append("      name = ").append(ClassTransformHooks.class.getName()).append("#getHiddenDotClassName(lookup, b, 0, b.length);");
      // defineClass0 receives false for initialize, and the caller's value goes to register
      // instead.
      sb.append("      result = ClassLoader.defineClass0(loader, lookup, name, b, 0, b.length, pd, false, flags, classData);");
      sb.append("    } finally {");
      sb.append("      ").append(HiddenClassHandler.class.getName()).append("#register(lookup, result, initialize);");
      sb.append("    }");
      sb.append("    return result;");
      sb.append("  }");

      // Non-hidden definitions follow the seven-parameter wrapper's hook order, except that
      // transform also receives the lookup class.
      sb.append("  name = ").append(ClassTransformHooks.class.getName()).append("#getDotClassName(name, b, off, len);");
      sb.append("  try {");
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#beforeDefineClass(loader, name, b, off, len);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      sb.append("    b = ").append(ClassTransformHooks.class.getName()).append("#transform(loader, lookup, name, b, off, len);");
      sb.append("    result = ").append(ClassTransformHooks.class.getName()).append("#afterTransformClass(loader, name);");
      sb.append("    if (result != null)");
      sb.append("      return result;");
      sb.append("    result = ClassLoader.defineClass0(loader, lookup, name, b, 0, b.length, pd, initialize, flags, classData);");
      sb.append("  }");
      sb.append("  finally {");
      sb.append("    ").append(ClassTransformHooks.class.getName()).append("#afterDefineClass(result, loader, name);");
      sb.append("  }");
      sb.append("  return result;");
      sb.append("}");

      CtMethod method = CtNewMethod.make(sb.toString(), ct);
      ct.addMethod(method);

      // Only j9Method is instrumented, so the defineClass0 calls written into the new wrapper are
      // not redirected back to jrDefineClass.
      j9Method.instrument(new DefineClass0ReplaceEditor(this));
    }
  }
}
