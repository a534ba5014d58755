/*
 * Instruments a Javassist proxy factory so the proxy classes it builds are defined as reloadable
 * and can be regenerated in place. The toClass call in the class-creating method goes through an
 * added __define. __define serialises the ClassFile, defines it through the integration when a
 * superclass or interface is reloadable, and registers listeners; the original toClass runs only
 * if no class results. A listener fired on a dependency change calls the added regenerate.
 * regenerate reruns make() under the existing class name held in __className and redefines the old
 * class with the new bytes.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.proxy.StableNameUtil;

public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String methodToBytecode = "__toBytecode";

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration");

    cc.addInterface(cp.get(JrJavassistProxyFactory.class.getName()));

    // Order matters: the methods added later are compiled from source that calls __toBytecode, and
    // implementEventListeners reads the __className field that defineAndRegister adds.
    addToBytecode(cc);
    defineAndRegister(cp, cc);
    implementEventListeners(cc);
    stableName(cc);
  }

  private void defineAndRegister(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // One static reinit listener per factory class; it is registered through the weak wrapper in
    // the next field for every defined proxy class.
    cc.addField(CtField.make("private static final ClassEventListener __reinitListener = new ReinitClassEventListener(ClassEventListener.PRIORITY_CORE - 200);", cc));
    cc.addField(CtField.make("private static final ClassEventListener __weakReinitListener = WeakUtil.weakCEL(__reinitListener);", cc));
    // Non-null only while regenerate runs; volatile, and read by the rewritten make() to keep the
    // old class name.
    cc.addField(CtField.make("private volatile String __className = null;", cc));

    String __isReloadable = "__isReloadable";
    // proxy factories with "seam" in their name always define reloadable classes
    if (cc.getName().indexOf("seam") >= 0) {
      cc.addMethod(CtNewMethod.make("private boolean __isReloadable() {  return true;}", cc));
    }else{
      // True if the superclass or any interface is reloadable; for example, a null superClass with
      // interfaces {A, B}, where only B is reloadable, gives true.
      cc.addMethod(CtNewMethod.make("private boolean __isReloadable() {  Reloader reloader = ReloaderFactory.getInstance();  if (superClass != null && reloader.isReloadableClass(superClass))    return true;  if (interfaces != null)    for (int i = 0; i < interfaces.length; i++)      if (reloader.isReloadableClass(interfaces[i]))        return true;  return false;}", cc));
    }

    String __register = "__register";
    // Listens for changes to the interfaces and the superclass, bound to the factory's class
    // loader and held weakly, so that those changes regenerate the proxy. It also registers the
    // shared reinit listener for reloads of the proxy class itself.
    cc.addMethod(CtNewMethod.make(
      "private void __register(Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"Javassist\");" +
        "  log.info(\"Registering class '{}'\", klass.getName());" +
        "  Class[] dependencies = " + MiscUtil.class.getName() + ".add(interfaces, superClass);" +
        "  ClassEventListener __listener = new " + JrJavassistClassEventListener.class.getName() + "(this, klass);" +
        "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(ClassLoaderLocalUtil.bind(__listener, getClassLoader())));" +
        "  ReloaderFactory.getInstance().addClassReloadListener(klass, __weakReinitListener);" +
        "}", cc));

    // These pass a define failure from __define to the toClass wrapper, which chooses the log
    // level and then clears both fields.
    cc.addField(CtField.make("private Throwable errorOnDefine = null;", cc));
    cc.addField(CtField.make("private String errorClassName = null;", cc));

    String __define = "__define";
    // Returns null when the class is not reloadable or cannot be defined, which tells the caller
    // to fall back to the original toClass. Any Throwable is stored instead of thrown.
    cc.addMethod(CtNewMethod.make(
      "private Class __define(Object obj, ClassLoader cl, java.security.ProtectionDomain pd) {" +
        "  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;" +
        "  String name = cf.getName();" +
        "  Class result = null;" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
        "  StopWatch sw = log.createStopWatch(\"Javassist#define\");" +
        "  try {" +
        "    if (" + __isReloadable + "()) {" +
        "      byte[] bytecode = " + methodToBytecode + "($1);" +
        "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);" +
        "      if (result != null) {" +
        "        " + __register + "(result);" +
        "      }" +
        "      else {" +
        "        log.info(\"Could not define reloadable class '{}'\", name);" +
        "      }" +
        "    }" +
        "    else {" +
        "      log.info(\"Skipping '{}'\", name);" +
        "      IntegrationFactory.getInstance().recordClassResource(cl, name, null);" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.debug(\"Could not define reloadable class '{}' for now\", name);" +
        "    errorClassName = name;" +
        "    errorOnDefine = t;" +
        "  } finally {" +
        "    if (sw != null) sw.stop();" +
        "  } " +
        "  return result;" +
        "}"
      , cc));

    getCreateClassMethod(cc).instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        // The wrapper logs a stored failure as an error only when the fallback toClass still
        // produced a class. If the fallback also threw, the failure is logged at debug and trace
        // level, and the fallback's exception propagates.
        if ("toClass".equals(m.getMethodName())) {
          String definedClassStr = "{  Class result = null;";
          String tryCatchBlockStr =
              "  try {" +
              "    result = " + __define + "(" + getDefineArgs(m) + ");" +
              "    if (result == null) {" +
              "      result = $proceed($$);" +
              "    }" +
              "    $_ = result;" +
              "  } finally {" +
              "    if (errorOnDefine != null) {" +
              "      Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
              "      if (result != null) {" +
              "        log.errorEcho(\"Could not define reloadable class '\" + errorClassName + \"'\", errorOnDefine);" +
              "      } else {" +
              "        log.debug(\"Also could not define normal class '{}'\", errorClassName);" +
              "        log.trace(\"We failed at\", errorOnDefine);" +
              "      }" +
              "      errorClassName = null;" +
              "      errorOnDefine = null;" +
              "    }" +
              "  }" +
              "}";
          m.replace(definedClassStr + tryCatchBlockStr);
        }
      }
    });
  }

  private CtMethod getCreateClassMethod(CtClass cc) throws NotFoundException {
    CtMethod cm;
    try {
      // Prefers createClass3 and falls back to createClass; if neither exists, the
      // NotFoundException propagates out of process.
      cm = cc.getDeclaredMethod("createClass3");
    } catch (NotFoundException e) {
      cm = cc.getDeclaredMethod("createClass");
    }
    return cm;
  }

  /**
   * Maps the arguments of the intercepted toClass call to the arguments of __define.
   * @param m The intercepted call.
   * @return String representation of the arguments passed to __define.
   */
  final String getDefineArgs(MethodCall m) {
    // For example, toClass(classFile, loader) becomes __define($1, $2, null), so no protection
    // domain is passed.
    if ("(Ljavassist/bytecode/ClassFile;Ljava/lang/ClassLoader;)Ljava/lang/Class;".equals(m.getSignature())) {
      return "$1, $2, null";
    } else if("(Ljavassist/bytecode/ClassFile;Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;".equals(m.getSignature())) {
      // The Class argument is skipped; the loader and the domain are the third and fourth
      // arguments.
      return "$1, $3, $4";
    } else if("(Ljavassist/bytecode/ClassFile;Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Class;".equals(m.getSignature())) {
      // With a Lookup, the loader and the protection domain are taken from its lookupClass.
      return "$1, $2.lookupClass().getClassLoader(), $2.lookupClass().getProtectionDomain()";
    } else {
      return "$$";
    }
  }

  private void implementEventListeners(CtClass cc) throws CannotCompileException, NotFoundException {
    // Arity 4 or 3 picks the matching rewrite below; 0 means overrideMethods is absent and its
    // calls are left alone.
    final int overrideMethodsArgsLen = getOverrideMethodsArgsLen(cc);

    cc.getDeclaredMethod("make").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("javassist.bytecode.ClassFile".equals(e.getClassName())) {
          // Each name argument is swapped for __className when set, so a regenerated ClassFile
          // keeps the existing proxy's name instead of a newly made one.
          e.replace("$_ = $proceed($1, " + className("$2") + ", $3);");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("makeConstructors".equals(methodName)) {
          m.replace("$proceed(" + className("$1") + ", $2, $3, " + className("$4") + ");");
        } else if ("overrideMethods".equals(methodName) && overrideMethodsArgsLen == 4) {
          m.replace("$_ = $proceed($1, $2, " + className("$3") + ", $4);");
        } else if ("overrideMethods".equals(methodName) && overrideMethodsArgsLen == 3) {
          m.replace("$_ = $proceed($1, $2, " + className("$3") + ");");
        } else if ("addMethodsHolder".equals(methodName)) {
          m.replace("$proceed($1, $2, " + className("$3") +", $4);");
        } else if ("addSetter".equals(methodName)) {
          m.replace("$proceed(" + className("$1") + ", $2, $3);");
        }
      }

      private String className(String param) {
        return "(__className != null ? __className : " + param + ")";
      }
    });

    // Restores thisClass and clears __className in finally so later ordinary creations are
    // unaffected; failures are echoed, not thrown. computeSignature is included only if the
    // factory declares it.
    cc.addMethod(CtNewMethod.make(
      "public void regenerate(String className, Class klass, Class superClass, Class[] interfaces) {" +
        "  Class old = thisClass;" +
        "  LoggerFactory.getLogger(\"Javassist\").info(\"Regenerating class '{}'\", className);" +
        "  try {" +
        "    __className = className;" +
        "    setSuperclass(superClass);" +
        "    setInterfaces(interfaces);" +
             (JavassistUtil.hasDeclaredMethod(cc, "computeSignature") ? "computeSignature(methodFilter);" : "")+
        "    javassist.bytecode.ClassFile cf = make();" +
        "    byte[] bytecode = " + methodToBytecode + "(cf);" +
        "    IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
        "    ReloaderFactory.getInstance().checkAndReload(klass);" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().errorEcho(t);" +
        "  } finally {" +
        "    __className = null;" +
        "    thisClass = old;" +
        "  }" +
        "}"
      , cc));
  }

  private int getOverrideMethodsArgsLen(CtClass cc) {
    try {
      return cc.getDeclaredMethod("overrideMethods").getParameterTypes().length;
    } catch (NotFoundException nfe) {
      // no overrideMethods in this javassist version
      return 0;
    }
  }

  private void addToBytecode(CtClass cc) throws CannotCompileException {
    // Writes the ClassFile through a DataOutputStream into memory and closes the stream even when
    // write throws.
    cc.addMethod(CtNewMethod.make(
      "private static byte[] " + methodToBytecode + "(Object obj) {" +
        "  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;" +
        "  ByteArrayOutputStream barray = new ByteArrayOutputStream();" +
        "  DataOutputStream out = new DataOutputStream(barray);" +
        "  try {" +
        "    cf.write(out);" +
        "  }" +
        "  finally {" +
        "    out.close();" +
        "  }" +
        "  return barray.toByteArray();" +
        "}"
      , cc));
  }

  private void stableName(CtClass cc) throws CannotCompileException, NotFoundException {

    CtMethod method = JavassistUtil.getDeclaredMethod(cc, "makeProxyName");
    // Factories without makeProxyName are left unchanged.
    if (method == null) return;

    // Each generated proxy name is passed through the stable-name handler before makeProxyName
    // returns it.
    method.insertAfter("$_ = " + StableNameUtil.class.getName() + ".javassist().handle($_);");
  }
}
