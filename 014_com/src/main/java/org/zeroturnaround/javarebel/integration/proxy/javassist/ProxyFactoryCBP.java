/*
 * Instruments the Javassist ProxyFactory class so generated proxy classes are defined through
 * IntegrationFactory as reloadable classes and regenerated when their superclass or an interface
 * reloads. The call order in process matters: __toBytecode must exist before __define and
 * onClassEvent, which call it, are compiled. Around each toClass call in class creation, __define
 * is tried first, and the original toClass runs only when __define returns null. A failure inside
 * __define is parked in instance fields and reported once the surrounding call finishes.
 * Registered factories receive dependency reload events, and onClassEvent rebuilds the class with
 * make and redefines it.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {

  private static final String methodToBytecode = "__toBytecode";
  
  static Class classEventListener;
  static Class classMap;
  static Class classMiscUtil;

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    cc.addInterface(cp.get((classEventListener == null ? (classEventListener = loadClass("org.zeroturnaround.javarebel.ClassEventListener")) : classEventListener).getName()));
    
    addToBytecode(cc);
    defineAndRegister(cp, cc);
    implementEventListeners(cc);
    
  }

  private void defineAndRegister(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // The static __listeners map holds generated classes weakly as keys, with their factory as the
    // value. The __listener field wraps this factory in a weak listener for registration.
    CtField listeners = new CtField(cp.get((classMap == null ? (classMap = loadClass("java.util.Map")) : classMap).getName()), "__listeners", cc);
    listeners.setModifiers(Modifier.STATIC);
    cc.addField(listeners, "Collections.synchronizedMap(new WeakHashMap());");
    
    cc.addField(CtField.make("private volatile ClassEventListener __listener = WeakUtil.weakCEL(this);", cc));
    
    String isReloadableName = "__isReloadable";
    // Returns true if superClass or any element of interfaces is reloadable, and false when both
    // are null.
    cc.addMethod(CtNewMethod.make(
      "private boolean __isReloadable() {" +
      "  Reloader reloader = ReloaderFactory.getInstance();" +
      "  if (superClass != null && reloader.isReloadableClass(superClass))" +
      "    return true;" +
      "  if (interfaces != null)" +
      "    for (int i = 0; i < interfaces.length; i++)" +
      "      if (reloader.isReloadableClass(interfaces[i]))" +
      "        return true;" +
      "  return false;" +
      "}", cc
    ));
    
    String registerName = "__register";
    // Registers the new class for reload events whenever one of its interfaces or its superclass
    // changes, combined by MiscUtil.add.
    cc.addMethod(CtNewMethod.make(
      "private void __register(Class klass) {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
      "  log.info(\"Registering class '\" + klass.getName() + \"'\");" +
      "  Class[] dependencies = " + (classMiscUtil == null ? (classMiscUtil = loadClass("org.zeroturnaround.javarebel.integration.util.MiscUtil")) : classMiscUtil).getName() + ".add(interfaces, superClass);" +
      "  __listeners.put(klass, this);" +
      "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, __listener);" +
      "}", cc
    ));
    
    // Hold a failure from __define until the surrounding toClass call has finished
    cc.addField(CtField.make("private Throwable errorOnDefine = null;", cc));
    // errorClassName and errorOnDefine are set together by __define and cleared together by the
    // toClass wrapper.
    cc.addField(CtField.make("private String errorClassName = null;", cc));
    
    String defineName = "__define";
    // Returns null in three cases: the proxy has no reloadable parent, defineReloadableClass
    // returns null, or an exception was caught. Each null sends the caller back to the ordinary
    // toClass.
    cc.addMethod(CtNewMethod.make(
      "private Class __define(Object obj, ClassLoader cl, java.security.ProtectionDomain pd) {" +
      "  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;" +
      "  String name = cf.getName();" +
      "  Class result = null;" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
      "  StopWatch sw = log.createStopWatch(\"Define\");" +
      "  try {" +
      "    if (" + isReloadableName + "()) {" +
      "      byte[] bytecode = " + methodToBytecode + "($1);" +
      "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);" +
      "      if (result != null)" +
      "        " + registerName + "(result);" +
      "      else" +
      "        log.info(\"Could not define reloadable class '{}'\", name);" +
      "    }" +
      "    else" +
      "      log.info(\"Skipping '{}'\", name);" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.debug(\"Could not define reloadable class '{}' for now\", name);" +
      "    errorClassName = name;" +
      "    errorOnDefine = t;" +
      "  } finally {" +
      "    if (sw != null) sw.stop();" +
       "  } " +
      "  return result;" +
      "}", cc
    ));
    
    CtMethod create;
    // createClass3 is used when present; otherwise createClass is instrumented.
    try {
      create = cc.getDeclaredMethod("createClass3");
    }
    catch (NotFoundException e) {
      create = cc.getDeclaredMethod("createClass");
    }
    
    create.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("toClass".equals(mc.getMethodName())) {
          String args = "$$";
          // For the two-argument toClass(ClassFile, ClassLoader), __define gets a null
          // ProtectionDomain. Every other overload passes its arguments unchanged. The fallback
          // $proceed always uses the original arguments. In the finally block, a non-null result
          // means the ordinary define succeeded after the reloadable one failed, so the error is
          // echoed. A null result means both failed, so it is only logged at debug and trace
          // level.
          if ("(Ljavassist/bytecode/ClassFile;Ljava/lang/ClassLoader;)Ljava/lang/Class;".equals(mc.getSignature())) {
            args = "$1, $2, null";
          }
          mc.replace(
            "{" +
            "  Class result = null;" +
            "  try {" +
            "    result = " + defineName + "(" + args + ");" +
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
            "}"
          );
        }
      }
    
    });
    
  }

  private void implementEventListeners(CtClass cc) throws CannotCompileException, NotFoundException {
    int length = getOverrideMethodsArgsLen(cc);
    
    CtMethod make = cc.getDeclaredMethod("make");
    make.instrument(new ExprEditor() {
    
    });
    
    // A null thisClass means no class has been generated yet, so there is nothing to redefine.
    // Otherwise make builds a fresh ClassFile, reinitOnReload is set before redefinition, and
    // checkAndReload follows it. Any exception is echoed instead of thrown to the event source.
    cc.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
      "  if (thisClass == null)" +
      "    return;" +
      "  LoggerFactory.getInstance().productPrefix(\"Javassist\").info(\"Regenerating class '{}'\", klass.getName());" +
      "  try {" +
      "    javassist.bytecode.ClassFile cf = make();" +
      "    byte[] bytecode = __toBytecode(cf);" +
      "    ReloaderFactory.getInstance().reinitOnReload(klass);" +
      "    IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
      "    ReloaderFactory.getInstance().checkAndReload(klass);" +
      "    thisClass = klass;" +
      "  }" +
      "  catch (Throwable t) {" +
      "    LoggerFactory.getInstance().errorEcho(t);" +
      "  }" +
      "}", cc
    ));
    cc.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_DEFAULT + 100; }", cc));
  }

  /**
   * Returns the parameter count of overrideMethods, or 0 when this class has no such method.
   */
  private int getOverrideMethodsArgsLen(CtClass cc) {
    int length = 0;
    try {
      CtMethod overrideMethods = cc.getDeclaredMethod("overrideMethods");
      length = overrideMethods.getParameterTypes().length;
    }
    catch (NotFoundException e) {
      // No overrideMethods in this version
    }
    return length;
  }
  
  private void addToBytecode(CtClass cc) throws CannotCompileException {
    // The helper serializes a ClassFile into a byte array, and the stream is closed in finally
    // even if writing fails.
    cc.addMethod(CtNewMethod.make(
      "private static byte[] __toBytecode(Object obj) {" +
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
      "}", cc
    ));
  }

  
  /**
   * A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its cause.
   */
  static Class loadClass(String name) {
        Class result = null;
        try {
                result = Class.forName(name);
        } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return result;
  }

}
