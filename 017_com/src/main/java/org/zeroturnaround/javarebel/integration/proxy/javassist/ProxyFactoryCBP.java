/*
 * Rewrites a Javassist proxy factory class so the proxy classes it generates are defined as
 * reloadable and can be rebuilt when their superclass or interfaces change. process adds an
 * interface and then three groups of generated members, in this order: a bytecode serializer, then
 * a define-and-register path that replaces the factory's own define call, then a regenerate method
 * plus an edit of make. The generated members share the fields __className, errorOnDefine and
 * errorClassName. They also read the factory's own superClass, interfaces and thisClass fields.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Makes javassist proxy factories define and register reloadable proxy classes.
 */
public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {
  /**
   * This is the name of the generated serializer that both __define and regenerate call. It must
   * match the name used inside addToBytecode.
   */
  private static final String methodToBytecode = "__toBytecode";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration");
    // The processed factory is made to implement JrJavassistProxyFactory, which is the type the
    // listener created in __register receives as this.
    ctClass.addInterface(cp.get(JrJavassistProxyFactory.class.getName()));

    // The order matters because Javassist compiles each source string when it is added.
    // __toBytecode must exist before __define and regenerate refer to it, and __className must
    // exist before the edit of make uses it.
    addToBytecode(ctClass);
    defineAndRegister(cp, ctClass);
    implementEventListeners(ctClass);
  }

  /**
   * Checks if this proxy is reloadable and if so also defines and registers it.
   */
  private void defineAndRegister(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    
    // we want the listeners to be garbage collected after this proxy is no longer used so we have to use WeakUtil.weakCEL and
    // ClassLoaderLocalUtil.bind
    CtField ctf = CtField.make("private static final ClassEventListener __reinitListener = new ReinitClassEventListener(ClassEventListener.PRIORITY_CORE - 200);", ctClass);
    ctClass.addField(ctf);
    ctf = CtField.make("private static final ClassEventListener __weakReinitListener = WeakUtil.weakCEL(__reinitListener);", ctClass);
    ctClass.addField(ctf);
    // __className is non-null only while regenerate runs. It is volatile, so a value set by one
    // thread is seen by make on another.
    ctf = CtField.make("private volatile String __className = null;", ctClass);
    ctClass.addField(ctf);

    // Returns true as soon as the superclass or any interface is reloadable. It returns false when
    // both are null, or when none of them is reloadable.
    String methodName = "__isReloadable";
    StringBuffer sb = new StringBuffer();
    sb.append("private boolean " + methodName + "() {");
    sb.append("  Reloader reloader = ReloaderFactory.getInstance();");
    sb.append("  if (superClass != null && reloader.isReloadableClass(superClass))");
    sb.append("    return true;");
    sb.append("  if (interfaces != null)");
    sb.append("    for (int i = 0; i < interfaces.length; i++)");
    sb.append("      if (reloader.isReloadableClass(interfaces[i]))");
    sb.append("        return true;");
    sb.append("  return false;");
    sb.append("}");
    CtMethod m = CtNewMethod.make(sb.toString(), ctClass);
    ctClass.addMethod(m);

    // Registers two listeners on the new class. The first fires when any dependency (the
    // interfaces plus the superclass) reloads and is bound to the factory's class loader. The
    // second reinitializes the class itself, using the shared weak listener.
    methodName = "__register";
    sb = new StringBuffer();
    sb.append("private void " + methodName + "(Class klass) {");
    sb.append("  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");");
    sb.append("  log.info(\"Registering class '\" + klass.getName() + \"'\");");
    sb.append("  Class[] dependencies = ").append(MiscUtil.class.getName()).append(".add(interfaces, superClass);");
    sb.append("  ClassEventListener __listener = new ").append(JrJavassistClassEventListener.class.getName()).append("(this, klass);");
    sb.append("  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(ClassLoaderLocalUtil.bind(__listener, getClassLoader())));");
    sb.append("  ReloaderFactory.getInstance().addClassReloadListener(klass, __weakReinitListener);");
    sb.append("}");
    m = CtNewMethod.make(sb.toString(), ctClass);
    ctClass.addMethod(m);

    // These two fields hold the last failure caught in __define, so a define error is kept instead
    // of being thrown.
    ctf = CtField.make("private Throwable errorOnDefine = null;", ctClass);
    ctClass.addField(ctf);
    ctf = CtField.make("private String errorClassName = null;", ctClass);
    ctClass.addField(ctf);

    methodName = "__define";
    sb = new StringBuffer();
    // The parameters mirror the define call it replaces, so $$ at the call site passes them
    // straight through. A null result means the caller should do the normal define.
    sb.append("private Class " + methodName + "(Object obj, ClassLoader cl, java.security.ProtectionDomain pd) {");
    sb.append("  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;");
    sb.append("  String name = cf.getName();");
    sb.append("  Class result = null;");
    sb.append("  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");");
    sb.append("  StopWatch sw = log.createStopWatch(\"Define\");");
    sb.append("  try {");
    sb.append("    if (__isReloadable()) {");
    // Here $1 is the first parameter, the ClassFile passed in as Object, which is serialized to
    // bytes for defineReloadableClass.
    sb.append("      byte[] bytecode = " + methodToBytecode + "($1);");
    sb.append("      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);");
    sb.append("      if (result != null)");
    sb.append("        __register(result);");
    sb.append("      else");
    sb.append("        log.info(\"Could not define reloadable class '{}'\", name);");
    sb.append("    }");
    sb.append("    else");
    sb.append("      log.info(\"Skipping '{}'\", name);");
    sb.append("  }");
    // Any Throwable is recorded and swallowed, so result stays null and the original define runs
    // afterward.
    sb.append("  catch (Throwable t) {");
    sb.append("    log.debug(\"Could not define reloadable class '{}' for now\", name);");
    sb.append("    errorClassName = name;");
    sb.append("    errorOnDefine = t;");
    sb.append("  } finally {");
    sb.append("    if (sw != null) sw.stop();");
    sb.append("  } ");
    sb.append("  return result;");
    sb.append("}");
    m = CtNewMethod.make(sb.toString(), ctClass);
    ctClass.addMethod(m);

    // fall back to createClass when createClass3 is not declared
    CtMethod cm = null;
    // The define call to replace sits in createClass3 when the factory declares it. Otherwise it
    // sits in createClass, and if neither is declared, the NotFoundException propagates out of
    // process.
    try {
      cm = ctClass.getDeclaredMethod("createClass3");
    }
    catch (NotFoundException e) {
      cm = ctClass.getDeclaredMethod("createClass");
    }

    cm.instrument(
        new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if (m.getMethodName().equals("define")) {
              // Each define call first tries __define with the same arguments. Only when that
              // returns null (not reloadable, could not define, or failed) does the original call
              // proceed. For example, a factory whose interfaces are all non-reloadable logs
              // "Skipping" and then defines the class normally.
              m.replace("{ $_ = __define($$); if ($_ == null) $_ = $proceed($$); }");
            }
          }
        });
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The result is 0 when overrideMethods is not declared, so the edit below leaves make
    // untouched. The third argument is only replaced when at least three parameters exist.
    int argsLen = getOverrideMethodsArgsLen(ctClass);
    ctClass.getDeclaredMethod("make").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // use the requested class name while regenerating
        if (argsLen >= 3 && call.getMethodName().equals("overrideMethods")) {
          // During regeneration the third argument of overrideMethods is replaced with the
          // requested class name. This way make rebuilds the class under its existing name rather
          // than a fresh one.
          call.replace("{ if (__className != null) $3 = __className; $_ = $proceed($$); }");
        }
      }
    });

    // Implement the regenerate method
    StringBuffer sb = new StringBuffer();
    sb.append("public void regenerate(String className, Class klass, Class superClass, Class[] interfaces) {");
    // thisClass is saved so that make's side effects on it are undone in the finally block. Normal
    // proxy creation afterward then sees the previous class.
    sb.append("  Class old = thisClass;");
    sb.append("  LoggerFactory.getLogger(\"Javassist\").info(\"Regenerating class '{}'\", className);");
    sb.append("  try {");
    sb.append("    __className = className;");
    sb.append("    setSuperclass(superClass);");
    sb.append("    setInterfaces(interfaces);");
    // only when computeSignature is declared
    sb.append(JavassistUtil.hasDeclaredMethod(ctClass, "computeSignature") ? "computeSignature(methodFilter);" : "");
    sb.append("    javassist.bytecode.ClassFile cf = make();");
    sb.append("    byte[] bytecode = " + methodToBytecode + "(cf);");
    sb.append("    IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);");
    sb.append("    ReloaderFactory.getInstance().checkAndReload(klass);");
    sb.append("  }");
    sb.append("  catch (Throwable t) {");
    sb.append("    LoggerFactory.getInstance().errorEcho(t);");
    sb.append("  } finally {");
    // Clearing __className ensures that later ordinary make calls generate their own names again,
    // even after a failure.
    sb.append("    __className = null;");
    sb.append("    thisClass = old;");
    sb.append("  }");
    sb.append("}");
    CtMethod m = CtNewMethod.make(sb.toString(), ctClass);
    ctClass.addMethod(m);
  }

  /**
   * Reports how many parameters overrideMethods takes, or 0 if the method is absent.
   */
  private int getOverrideMethodsArgsLen(CtClass ctClass) {
    int len = 0;
    try {
      CtMethod m = ctClass.getDeclaredMethod("overrideMethods");
      len = m.getParameterTypes().length;
    }
    catch (NotFoundException e) {
    }
    return len;
  }

  private void addToBytecode(CtClass ctClass) throws CannotCompileException {
    StringBuffer sb = new StringBuffer();
    String methodName = "__toBytecode";
    sb.append("private static byte[] " + methodName + "(Object obj) {");
    sb.append("  javassist.bytecode.ClassFile cf = (javassist.bytecode.ClassFile) obj;");
    sb.append("  ByteArrayOutputStream barray = new ByteArrayOutputStream();");
    sb.append("  DataOutputStream out = new DataOutputStream(barray);");
    sb.append("  try {");
    sb.append("    cf.write(out);");
    sb.append("  }");
    sb.append("  finally {");
    // The stream is closed even when writing fails. Any IOException still propagates to the
    // caller, and __define's catch records it.
    sb.append("    out.close();");
    sb.append("  }");
    sb.append("  return barray.toByteArray();");
    sb.append("}");
    CtMethod m = CtNewMethod.make(sb.toString(), ctClass);
    ctClass.addMethod(m);
  }
}
