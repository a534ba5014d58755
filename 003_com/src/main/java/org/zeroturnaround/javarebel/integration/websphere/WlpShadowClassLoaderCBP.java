/*
 * Registers a shadow class loader under the loader it wraps and makes findClass try the
 * integration first. Each instance is registered with the wrapped loader, read from shadowedLoader
 * or originalLoader, as its ClassResourceSource. findClass then returns an already-defined class
 * or a reloadable one before its normal lookup.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WlpShadowClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    // Classes that declare shadowedLoader use that field; all others are assumed to have
    // originalLoader, and the generated code fails to compile if neither exists.
    String loaderFieldName = JavassistUtil.hasDeclaredField(ctClass, "shadowedLoader")? "shadowedLoader" : "originalLoader";

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper()) {
        StringBuilder code = new StringBuilder();
        // The instance is registered with the wrapped loader cast to ClassResourceSource, not with
        // itself, so resource lookups for this loader go through the wrapped loader.
        code.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource)this.");
        code.append(loaderFieldName);
        code.append(");");
        constructor.insertAfter(code.toString());
      }
    }

    // The descriptor selects findClass(String) returning Class. Under the loader's monitor, an
    // already-defined class is returned first, then a reloadable one; if both are null, the
    // original body runs.
    CtMethod findClass = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    StringBuilder before = new StringBuilder();
    before.append("{" );
    before.append("  synchronized ($0) {");
    before.append("    Class result = findLoadedClass($1);");
    before.append("    if (result != null)");
    before.append("      return result;");
    before.append("    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);");
    before.append("    if (result != null)");
    before.append("      return result;");
    before.append("  }");
    before.append("}");
    findClass.insertBefore(before.toString());
  }
}
