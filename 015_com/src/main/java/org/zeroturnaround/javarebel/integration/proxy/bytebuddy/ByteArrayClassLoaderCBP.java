/*
 * Rewrites Byte Buddy's byte-array class loader so that classes it defines go through the
 * reloading integration. findClass first returns already loaded or reloadable classes, then sends
 * its defineClass call through BuilderContext.defineAndBind and defines normally only when that
 * returns null. Constructors register the loader, and it is exposed as a ClassResourceSource. It
 * also gains JrClassLoader, with a defineClass(name, bytes) added when none is declared, which the
 * builder's reload listener uses for auxiliary types. A last patch puts class bytes back into
 * typeDefinitions when a privileged definition fails.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CBPs.DirectProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ByteArrayClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
    DirectProcessor dp = CBPs.process(cp, ctc);
    // importPackage also takes a class name, which lets the injected source write BuilderContext
    // unqualified. In the inserted prologue $0 is the loader and $1 the requested name, and an
    // early return skips the rest of findClass. In the defineClass replacement $1, $2 and $5 pass
    // the name, the byte array and the ProtectionDomain, so the two middle arguments are not
    // passed on.
    dp	
    .importPackage("org.zeroturnaround.javarebel")
    .importPackage("org.zeroturnaround.javarebel.integration.util")
    .importPackage(BuilderContext.class.getName())
    .addLoggerField("jrLogger", "ByteBuddy")
    // try to load from JRebel first
    .insertBefore("findClass", "{" +
        "  Class result = findLoadedClass($1);" +
        "  if (result != null)" +
        "    return result;" +
        // always ask IntegrationFactory first
        "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null)" +
        "    return result;" +
        "}")
    // binds the reloadable class created with this classloader
    .instrument("findClass", CBPs.replaceMethodCall("defineClass",
        "jrLogger.trace(\"ByteArrayClassLoader is defining '{}'\", $1);" +
        "$_ = BuilderContext.defineAndBind($0, $1, $2, $5);" +
        "if ($_ == null) {" +
        "  $_ = $proceed($$);" +
        "}" + 
        ""));
    // Each new loader is registered with the integration, has plugins disabled and serves class
    // resources through ResourceUtil; both local resource lookups return null.
    dp
      .addInterface(ClassResourceSource.class)
      .insertAfterLeafCtors(
          "{" +
          "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
          "  IntegrationFactory.getInstance().disablePlugins(this);" +
          "}" +
          "")
      .addMethod("public Resource getClassResource(String className) {" +
          "  return ResourceUtil.getClassResource(this, className);" +
          "}")
          .addMethod("public Resource getLocalResource(String name) {" +
          "  return null;" +
          "}")
          .addMethod("public Resource[] getLocalResources(String name) {" +
          "  return null;" +
          "}");

    // The added defineClass stores the bytes in typeDefinitions and loads them through findClass,
    // so they pass through the patched definition path; it is skipped when a defineClass is
    // already declared.
    dp.addInterface(JrClassLoader.class);
    if (!JavassistUtil.hasDeclaredMethod(ctc, "defineClass")) {
      dp.addMethod("public Class defineClass(String name, byte[] binaryRepresentation) throws ClassNotFoundException {" +
      		"  typeDefinitions.put(name, binaryRepresentation);" +
      		"  return findClass(name);" +
      		"}");
    }
    
    restoreClassBytesOnFailure(cp, ctc);
  }

  // Remembers the looked-up class bytes in findClass and puts them back
  // into typeDefinitions if the privileged definition fails
  private void restoreClassBytesOnFailure(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
    final CtMethod findClass = cc.getDeclaredMethod("findClass");
    // Local shared by the two replaced calls: lookup fills it, and the catch block around
    // doPrivileged reads it.
    findClass.addLocalVariable("classBytes", cp.get("[B"));
    findClass.instrument(new ExprEditor () {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if ("lookup".equals(methodCall.getMethodName())) {
          methodCall.replace("{" +
          "  $_ = $proceed($$);" +
          "  classBytes = $_;" +
          "}");
        }
        else if ("doPrivileged".equals(methodCall.getMethodName())) {
          // On any Throwable the looked-up bytes are stored again under the class name before the
          // error is rethrown, so a later findClass for that name can still find them.
          methodCall.replace("try {" +
          "  $_ = $proceed($$);" +
          "} catch (Throwable e) {" +
          "  typeDefinitions.put(name, classBytes);" +
          "  throw e;" +
          "}");
        }
      }
    });
  }
}
