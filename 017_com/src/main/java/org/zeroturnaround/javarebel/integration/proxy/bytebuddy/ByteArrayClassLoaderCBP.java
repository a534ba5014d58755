/*
 * Rewrites byte buddy's ByteArrayClassLoader so the classes it defines can be reloadable and tied
 * to the dependencies recorded in BuilderContext. findClass first returns already-loaded or
 * reloadable classes. Each defineClass call inside it is routed to defineReloadableClass, and when
 * that gives a class, the pending context is popped and a dependency reload listener bound to this
 * loader is added. Leaf constructors register the loader and disable plugins for it, and the class
 * also gains ClassResourceSource and JrClassLoader.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * We monitor new ByteArrayClassLoader creation and current instance class definition
 * process so that we can check which proxy classes were defined by this loader.
 */
public class ByteArrayClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Each DirectProcessor call returns the processor, so the edits below chain on one object.
    CBPs.DirectProcessor dp = CBPs.process(cp, ctClass);
    
    dp.importPackage("org.zeroturnaround.javarebel")
    .importPackage("org.zeroturnaround.javarebel.integration.util")
    .importPackage(BuilderContext.class.getName())
    .addLoggerField("jrLogger", "ByteBuddy")
    .insertBefore("findClass", ""
          + "{  "
          + "Class result = findLoadedClass($1);  "
          + "if (result != null)    return result;"
          + "  "
          + "result = IntegrationFactory.getInstance()"
          + ".findReloadableClass($0, $1);  "
          + "if (result != null)    return result;    "
          + "}")
    .instrument("findClass", CBPs.replaceMethodCall("defineClass", ""
        + "jrLogger.trace(\"ByteArrayClassLoader is defining '{}'\", $1);"
        + "Class clazz = IntegrationFactory.getInstance()."
        + "defineReloadableClass($0, $1, $2, $5);"
        + "if (clazz != null) {  "
            + "BuilderContext context = BuilderContext.pop();  "
            + "if (context != null) {    "
                + "ReloaderFactory.getInstance().addDependencyReloadListener("
                    + "clazz, context.dependencies, "
                    + "ClassEventListenerUtil.bindContextClassLoader("
                    + "ClassLoaderLocalUtil.bind(context.cel, $0)"
                    + "));  "
            + "}  "
            + "$_ = clazz;"
        + "}"
        + "else {  "
            + "$_ = $proceed($$);"
        + "}"));
    
    dp.addInterface(ClassResourceSource.class)
    .insertAfterLeafCtors(""
        + "{"
        + "  "
        + "IntegrationFactory.getInstance().registerClassLoader(this, this);"
        + "  "
        + "IntegrationFactory.getInstance().disablePlugins(this);"
        + "}")
    .addMethod("public Resource getClassResource(String className) {"
        + "  return ResourceUtil.getClassResource(this, className);"
        + "}")
    .addMethod("public Resource getLocalResource(String name) {"
        + "  return null;"
        + "}")
    .addMethod("public Resource[] getLocalResources(String name) {"
        + "  return null;"
        + "}");
    
    dp.addInterface(JrClassLoader.class);
    
    // The added overload defines the whole array, offset 0 to its length, with the loader's
    // protectionDomain field.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "defineClass")) {
      // the loader declares no defineClass of its own, so add a two-argument one
      dp.addMethod("public Class defineClass(String name, byte[] binaryRepresentation) "
          + "throws ClassNotFoundException {"
          + "return defineClass(name, binaryRepresentation, 0, binaryRepresentation.length, protectionDomain);"
          + "}");
    }
  }
}
