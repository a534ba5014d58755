/*
 * Hooks the Jetty Server class so that a server-running event fires once startup is reached. When
 * the class declares main, main gets a boolean local set false on entry. Each new Server(String)
 * is rewritten to log the configuration path and, for paths ending in admin.xml, to run the
 * construction between MonitorUtil.enter and exit. The first join call fires the event before
 * proceeding. Without main, the event fires after doStart returns.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JettyServerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Passed as the same id to both enter and exit, so the two calls bracket one construction.
   */
  private static final String MONITOR_SKIP_CONNECTOR = "jettySkipConnector";

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Shared by both branches. Catching Throwable keeps a failure while firing the event from
    // escaping into the server's startup; it is only logged.
    String startedCode =
        "try {" +
        "  ServerIntegrationFactory.getInstance().fireServerRunning();" +
        "}" +
        "catch (Throwable t) {" +
        "  LoggerFactory.getInstance().errorEcho(t);" +
        "}";

    CtMethod ctMethod = null;
    try {
      ctMethod = ctClass.getDeclaredMethod("main");
    } catch (NotFoundException e) {
      // no main method, fall back to doStart
    }
    if (ctMethod != null) {
      final String runningName = "__running";

      ctMethod.addLocalVariable(runningName, cp.get(boolean.class.getName()));
      // The local lives only inside main, so the flag is per call of main; resetting it on entry
      // makes the first join see it unset.
      ctMethod.insertBefore(runningName + " = false;");

      ctMethod.instrument(new ExprEditor() {

        public void edit(NewExpr e) throws CannotCompileException {
          // Matching both the class name and the single-String descriptor leaves other Server
          // constructors untouched. $1 is the path, $_ receives the built object, and finally runs
          // exit even if construction throws.
          if ("org.mortbay.jetty.Server".equals(e.getClassName())
              && "(Ljava/lang/String;)V".equals(e.getSignature())) {
            e.replace("{" +
              "  LoggerFactory.getInstance().log(\"Found configuration: \" + $1);" +
              "  if ($1 != null && $1.endsWith(\"admin.xml\")) {" +
              "    String id = \"" + MONITOR_SKIP_CONNECTOR + "\";" +
              "    MonitorUtil.enter(id);" +
              "    try {" +
              "      $_ = $proceed($$);" +
              "    }" +
              "    finally {" +
              "      MonitorUtil.exit(id);" +
              "    }" +
              "  }" +
              "  else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
          }
        }

        public void edit(MethodCall m) throws CannotCompileException {
          // Matches any call named join inside main, whatever its receiver. With two join calls,
          // the first sees the flag false, sets it and fires; the second goes straight to
          // $proceed.
          if ("join".equals(m.getMethodName())) {
            m.replace(
                "if (!" + runningName + ") {" +
                "  " + runningName + " = true;" +
                startedCode +
                "}" +
                "$proceed($$);");
          }
        }
      });
    }
    else {
      // getDeclaredMethod throws NotFoundException if doStart is absent too, which propagates out
      // of process; the code runs after doStart returns normally.
      ctClass.getDeclaredMethod("doStart").insertAfter(startedCode);
    }
  }
}
