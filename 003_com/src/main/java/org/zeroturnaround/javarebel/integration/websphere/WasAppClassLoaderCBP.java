/*
 * Instruments an application class loader so the integration can register it, serve reloaded
 * classes before normal lookup, and push integration-produced bytecode through the loader's own
 * transformers. process adds the ClassResourceSource interface, registers each instance, hooks
 * findClass and findResources, and adds Resource accessors. It then calls processInstrumentation,
 * which makes the loader a ClassBytecodeProcessor and brackets defineClass calls with
 * ClassLoaderBytecodeProcessorMonitor. Two loader layouts are handled. One has internalFindClass
 * or extends ContainerClassLoader. The other lacks both and gets URL fixing, findResources
 * wrapping and a guard on a non-empty transformers list.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class WasAppClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.support");

    ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

    // Unwraps whole-jar URLs in place, e.g. "jar:file:/a/b.jar!/" becomes "file:/a/b.jar" by
    // cutting the 4-char "jar:" prefix and the 2-char "!/" suffix; other URLs and a null array are
    // left alone.
    ctClass.addMethod(CtNewMethod.make("private static void fixURLS(URL[] urls) {  if (urls != null) {    for (int i = 0; i < urls.length; i++) {      URL u = urls[i];      String s = u.toString();      if (s.startsWith(\"jar:file:\") && s.endsWith(\"!/\")) {        urls[i] = new URL(s.substring(4, s.length() - 2));      }    }  }}", ctClass));

    // m stays null when internalFindClass is absent, and that null selects the layout-specific
    // code below.
    CtMethod m = null;
    try {
      m = ctClass.getDeclaredMethod("internalFindClass");
    } catch (NotFoundException e) {
      // not present in this class loader version
    }

    boolean containerClassLoader = ctClass.getSuperclass().getName().equals("com.ibm.ws.classloading.internal.ContainerClassLoader");

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      if (constructor.callsSuper()) {
        StringBuilder code = new StringBuilder();
        // CtConstructor.insertBefore places this after the super call, so the urls parameter array
        // is rewritten there; setLength(0) keeps this call out of the registration snippet.
        if (m == null && !containerClassLoader) {
          code.append("fixURLS(urls);");
          constructor.insertBefore(code.toString());
          code.setLength(0);
        }
        code.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource)$0);");
        constructor.insertAfter(code.toString());
      }
    }

    // Each inner findResources call is replaced by findResourcesForName, which receives the name
    // and the original result and returns the value actually used.
    if (m == null && !containerClassLoader) {
      ctClass.getDeclaredMethod("findResources").instrument(new ExprEditor() {
        public void edit(MethodCall c) throws CannotCompileException {
          if ("findResources".equals(c.getMethodName())) {
            c.replace("{ $_ = IntegrationFactory.getInstance().findResourcesForName(this, $1, $proceed($$)); }");
          }
        }
      });
    }

    // The descriptor selects findClass(String) returning Class, so other overloads are not
    // touched.
    CtMethod findClass = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    StringBuilder before = new StringBuilder();
    // For the layout without internalFindClass the block runs only when transformers is non-empty;
    // otherwise it always runs. Both lookups happen while the loader's monitor is held.
    before.append("" +
        (m == null && !containerClassLoader ? "if (!this.transformers.isEmpty())" : "") + 
        "{" +
        "  synchronized ($0) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null)" +
        "      return result;" +
        "  }" +
        "}");
    findClass.insertBefore(before.toString());

    // super.findResource and super.findResources call the superclass versions, so these accessors
    // bypass this class's own overrides, including the findResources wrapping above.
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(super.findResource(name));}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return getLocalResource(className.replace('.', '/') + \".class\");}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(super.findResources(name));}", ctClass));

    processInstrumentation(classPool, ctClass);
  }

  /**
   * Makes the loader act as a bytecode processor for the integration: its process method runs the
   * loader's transformers on bytecode unless the monitor says this loader is defining that class
   * inside findClass.
   */
  private void processInstrumentation(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(classPool.get(ClassBytecodeProcessor.class.getName()));

    StringBuilder before;
    StringBuilder after;
    StringBuilder code;

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // The registered processor is built by WeakUtil.weakCBP around the loader rather than being
      // the loader instance itself.
      if (constructor.callsSuper()) {
        code = new StringBuilder();
        code.append("IntegrationFactory.getInstance().addIntegrationProcessor($0, ");
        code.append(WeakUtil.class.getName());
        code.append(".weakCBP($0), true);");
        constructor.insertAfter(code.toString());
      }
    }

    CtMethod m = ctClass.getDeclaredMethod("findClass");
    before = new StringBuilder();
    before.append("{");
    before.append(ClassLoaderBytecodeProcessorMonitor.class.getName());
    before.append(".exit(this, $1);");
    before.append("}");
    // insertBefore prepends, so this exit runs ahead of the reloadable-class check added in
    // process and clears any mark left for this name.
    m.insertBefore(before.toString());

    // Each defineClass call inside findClass marks (loader, name) active just before it runs, so
    // process returns the bytes unchanged during that define.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall c) throws CannotCompileException {
        if ("defineClass".equals(c.getMethodName())) {
          StringBuilder code = new StringBuilder();
          code.append("{");
          code.append(ClassLoaderBytecodeProcessorMonitor.class.getName());
          code.append(".enter(this, $1);");
          code.append("  $_ = $proceed($$);");
          code.append("}");
          c.replace(code.toString());
        }
      }
    });
    after = new StringBuilder();
    after.append(ClassLoaderBytecodeProcessorMonitor.class.getName());
    after.append(".exit(this, $1);");
    // asFinally = true also runs the exit when findClass throws, so an exception cannot leave the
    // mark set.
    m.insertAfter(after.toString(), true);


    classPool.importPackage("com.ibm.ws.classloading");
    classPool.importPackage("com.ibm.wsspi.classloading");
    classPool.importPackage("java.lang.instrument");

    // The generated transform call uses a PROTECTION_DOMAIN field when the class declares one,
    // otherwise config.getProtectionDomain().
    String protectionDomain = "PROTECTION_DOMAIN";
    try {
      ctClass.getDeclaredField("PROTECTION_DOMAIN");
    } catch (NotFoundException e) {
      protectionDomain = "config.getProtectionDomain()";
    }
    StringBuilder code2 = new StringBuilder();
    code2.append("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {");
    code2.append("  if (");
    code2.append(ClassLoaderBytecodeProcessorMonitor.class.getName());
    code2.append(".isActive(cl, classname)) {");
    code2.append("    return bytecode;");
    code2.append("  }");
    code2.append("  String dotClassName = classname.replace('/', '.');");
    // Each element is applied in list order: ClassFileTransformer gets the slash name ("a/b/C")
    // and a null result keeps the previous bytes. Any other element is cast to ClassTransformer,
    // gets the dotted name ("a.b.C"), and its result replaces the bytes directly.
    code2.append("  for (Iterator i = transformers.iterator(); i.hasNext(); ) {");
    code2.append("    Object obj = i.next();");
    code2.append("    if (obj instanceof ClassFileTransformer) {");
    code2.append("      byte[] newBytes = ((ClassFileTransformer) obj).transform(this, classname, null, ");
    code2.append(protectionDomain);
    code2.append(", bytecode);");
    code2.append("      if (newBytes != null) bytecode = newBytes;");
    code2.append("    }");
    code2.append("    else {");
    code2.append("      bytecode = ((ClassTransformer) obj).transformClass(dotClassName, bytecode, null, this);");
    code2.append("    }");
    code2.append("  }");
    code2.append("  return bytecode;");
    code2.append("}");
    ctClass.addMethod(CtNewMethod.make(code2.toString(), ctClass));
  }

}
