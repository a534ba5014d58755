/*
 * Rewrites the startup main method in two places. Code inserted at its start scans the arguments
 * for a --port value and stores it in a new static __adminPort field. Every call to
 * buildStartupContext inside main is wrapped so the returned context gets that value as the
 * LR_GF___adminPort property, which ConfiguratorImplCBP reads later.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Reads the admin port from the startup arguments and passes it on in the startup context.
 */
public class GlassFishMainCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("com.sun.enterprise.glassfish.bootstrap");
    pool.importPackage("java.util");

    // Admin port taken from the "--port" argument
    CtField field = CtField.make("private static String __adminPort = \"4848\";", ctClass);
    ctClass.addField(field);

    CtMethod method = ctClass.getDeclaredMethod("main");
    // Each argument is split on ",,," and the token after "--port" is kept, so "--port,,,4949"
    // gives "4949". The bounds check skips a trailing "--port", and the break leaves only the
    // inner loop, so a later argument wins; without --port the default 4848 stays.
    method.insertBefore("{"
        + "  try {"
        + "    for(int i = 0; i < $1.length; i++) {"
        + "      String[] parts = $1[i].split(\",,,\"); "
        + "      for(int j = 0; j < parts.length; j++) {"
        + "        if(\"--port\".equals(parts[j]) && j < parts.length - 1) {"
        + "          GlassFishMain.__adminPort = parts[j+1];"
        + "          break;"
        + "        }"
        + "      }"
        + "    }"
        + "  }"
        + "  catch(Exception e) {"
        + "    LoggerFactory.getInstance().error(e);"
        + "  }"
    +  "}");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        if ("buildStartupContext".equals(call.getMethodName())) {
          call.replace("{"
              + "  $_ = $proceed($$);"
              + "  $_.setProperty(\"LR_GF___adminPort\", GlassFishMain.__adminPort);"
          +  "}");
        }
      }
    });
  }
}
