/*
 * Rewrites byte buddy's ClassDefinitionAction so the definition done in its run method goes
 * through the same reloadable path as the ByteArrayClassLoader hook. run reaches the loader
 * through a static accessor whose first parameter is the loader, so the call is matched by its
 * name prefix and exact signature. The new class is then linked to the dependencies held in the
 * thread's BuilderContext.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Class definition action is a byte buddy way to introduce reloadable class definition.
 */
public class ClassDefinitionActionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {
    CBPs.DirectProcessor dp = CBPs.process(cp, ctClass);
    
    dp.importPackage("org.zeroturnaround.javarebel")
    .importPackage("org.zeroturnaround.javarebel.integration.util")
    .importPackage(BuilderContext.class.getName())
    .addLoggerField("jrLogger", "ByteBuddy")
    .instrument("run", new ExprEditor() {
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Both checks must hold: the name starts with access, and the signature takes
        // (ByteArrayClassLoader, String, byte[], int, int, ProtectionDomain) and returns Class.
        // Any other call in run is left as it is.
        if (methodCall.getMethodName().startsWith("access")
            && methodCall.getSignature().equals(
            "(Lnet/bytebuddy/dynamic/loading/ByteArrayClassLoader;Ljava/lang/String;[BII" +
                 "Ljava/security/ProtectionDomain;)Ljava/lang/Class;")) {
          // Arguments are shifted by one compared with the loader hook: $1 is the loader, $2 the
          // name, $3 the bytes and $6 the protection domain. The listener is bound to $1, and a
          // null from defineReloadableClass falls back to the original accessor call.
          methodCall.replace(""
              + "jrLogger.trace(\"ByteArrayClassLoader is defining '{}'\", $2);"
              + "Class clazz = IntegrationFactory.getInstance().defineReloadableClass($1, $2, $3, $6);"
              + "if (clazz != null) {"
              + "  BuilderContext context = BuilderContext.pop();"
              + "  if (context != null) {"
                  + "ReloaderFactory.getInstance().addDependencyReloadListener(clazz,"
                  + " context.dependencies, "
                  + "ClassEventListenerUtil.bindContextClassLoader(ClassLoaderLocalUtil.bind(context.cel, $1)));"
              + "  }"
              + "  $_ = clazz;"
              + "}"
              + "else {"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }
}
