/*
 * Instruments a Resin watchdog class in two passes that share the package imports made first, so
 * the injected source can use short class names. connectToChild gets connection logging, and
 * output relaying through ResinOutputReader for classes whose name ends in WatchdogProcess.
 * createProcess routes launch arguments through ResinArgsHelper. This processor also overrides the
 * base class's caching policy.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

/**
 * Captures output from the JVM with Resin with <code>ResinOutputReader</code> and re-outputs it
 * to Resin output.
 */
public class WatchdogProcessCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("java.io");
    pool.importPackage("java.net");

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    processConnectToChild(ctClass);
    processCreateProcess(cl, ctClass);
  }

  /**
   * Launch <code>ResinOutputReader</code> to re-output all output from JVM with Resin to Resin
   * output.
   */
  private void processConnectToChild(CtClass ctClass) throws CannotCompileException {
    // This is computed once and captured by the editor below. The start/terminate wrapping and the
    // available() rewrite apply only to WatchdogProcess classes, while accept logging applies to
    // any class that has connectToChild.
    boolean isWatchdogProcess = ctClass.getName().endsWith("WatchdogProcess");

    try {
      CtMethod connectToChildMth = ctClass.getDeclaredMethod("connectToChild");

      if (isWatchdogProcess) {
        // Important: we leave the potential exception handling to the original code.
        connectToChildMth.insertBefore(ResinOutputReader.class.getName()
            + ".start($2, $3);");
        // Passing true makes the terminate call run as a finally block, so the reader is stopped
        // whether connectToChild returns or throws.
        connectToChildMth.insertAfter(ResinOutputReader.class.getName()
            + ".terminate();", true);
      }

      connectToChildMth.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // $0 is the ServerSocket the call is made on; the port is logged before blocking in
          // accept, and again together with the accepted socket.
          if ("java.net.ServerSocket".equals(m.getClassName())
              && "accept".equals(m.getMethodName())) {

            m.replace("{"
                + "  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");"
                + "  if (log.isEnabled())"
                + "    log.log(\"Listening for connections on port \" + $0.getLocalPort());"
                + "  Socket result = $proceed($$);"
                + "  $_ = result;"
                + "  if (log.isEnabled())"
                + "    log.log(\"Accepted connection \" + result + \" on port \" + $0.getLocalPort());"
                + "}");
          } else if (isWatchdogProcess && "available".equals(m.getMethodName())) {
            // This matches an available call on any class, not only on streams, and yields 0
            // without running the original call.
            m.replace("{"
                + "  $_ = 0;"
                + "}");
          }
        }
      });
    } catch (NotFoundException e) {}
  }

  /**
   * Pass process arguments through <code>ResinArgsHelper</code>.
   */
  private void processCreateProcess(ClassLoader cl, CtClass ctClass) throws Exception {
    // Unlike connectToChild, a missing createProcess is not caught here, so the NotFoundException
    // propagates out of process.
    CtMethod createProcessMth = ctClass.getDeclaredMethod("createProcess");

    createProcessMth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String className = m.getClassName();
        String methodName = m.getMethodName();

        // Boot.exec and ProcessBuilder.command calls get the same rewrite: the first argument goes
        // to ResinArgsHelper.processArguments, then the original call proceeds with all of its
        // arguments.
        if (className.equals("com.caucho.boot.Boot") && methodName.equals("exec") ||
            className.equals("java.lang.ProcessBuilder") && methodName.equals("command")) {

          m.replace("{"
              + "  ResinArgsHelper.processArguments($1);"
              + "  $_ = $proceed($$);"
              + "}");
        }
      };
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // NEVER replaces the inherited policy for this processor only; the other processors shown keep
    // the base class default.
    return CachingPolicy.NEVER;
  }

}
