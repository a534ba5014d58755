/*
 * Patches only the constructor taking a ConstPool, a String and an Enum; getDeclaredConstructor
 * throws if that exact signature is absent. The editor visits calls in bytecode order and keeps a
 * flag across them, so the first addUtf8Entry call is left as written.
 */
package org.zeroturnaround.javarebel.integration.jboss.classfilewriter;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
In the org.jboss.classfilewriter.annotations.EnumAnnotationValue constructor, every addUtf8Entry
call after the first one gets its argument turned into a descriptor unless it already is one.
 */
public class EnumAnnotationValueCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // This import lets the injected code call DescriptorUtils without its package name.
    cp.importPackage("org.jboss.classfilewriter.util.DescriptorUtils");
    CtConstructor ctConstructor = ctClass.getDeclaredConstructor(cp.get(new String[] {
      "org.jboss.classfilewriter.constpool.ConstPool", String.class.getName(), Enum.class.getName() }));
    ctConstructor.instrument(new ExprEditor() {
      // The flag lives on this editor instance, created once per processed class, so the exemption
      // covers exactly one call.
      boolean firstCallToAddUTF8Entry = true;
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addUtf8Entry".equals(m.getMethodName())) {
          // Example: an argument com.acme.Color is passed through DescriptorUtils.makeDescriptor
          // before proceeding, while one already ending in a semicolon, such as Lcom/acme/Color;,
          // goes through unchanged.
          if (firstCallToAddUTF8Entry)
            firstCallToAddUTF8Entry = false;
          else
            m.replace("{" +
                "  if (!$1.endsWith(\";\")) {" +
                "    $_ = $proceed(DescriptorUtils.makeDescriptor($1));" +
                "  }" +
                "  else {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}");
        }
      }
    });
  }
}
