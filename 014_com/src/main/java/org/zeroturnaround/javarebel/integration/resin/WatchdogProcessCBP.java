/*
 * Instruments a Resin watchdog class in two passes. In connectToChild it adds logging around
 * ServerSocket.accept and, for classes whose names end in WatchdogProcess, runs a
 * ResinOutputReader over two of the method's parameters for the duration of the call. In
 * createProcess it appends a patch argument to the ProcessBuilder command before launch. The
 * imported packages let the injected source use unqualified names such as Logger, Socket,
 * ReloadBuddy and KeyValuePair.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WatchdogProcessCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");

    processConnectToChild(clazz);
    processCreateProcess(cl, clazz);
  }

  private void processConnectToChild(CtClass clazz) throws CannotCompileException {
    // This flag decides both the reader wrapping and the available() rewrite, while other class
    // names only get the accept logging.
    final boolean isWatchdogProcess = clazz.getName().endsWith("WatchdogProcess");
    try {
      CtMethod m = clazz.getDeclaredMethod("connectToChild");
      if (isWatchdogProcess) {
        // The second parameter is the reader's input and the third is its output, and the reader
        // starts before the original body runs.
        m.insertBefore(ResinOutputReader.class.getName() + ".start($2, $3);");
        // Passing true inserts the call as a finally block, so the static reader is cleared on
        // both normal and exceptional exit.
        m.insertAfter(ResinOutputReader.class.getName() + ".terminate();", true); // even in case of exception
      }
      m.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
          // The match uses both class and method name, so other accept methods are left alone.
          if ("java.net.ServerSocket".equals(mc.getClassName()) && "accept".equals(mc.getMethodName())) {
            mc.replace("{"
                + "  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");"
                + "  if (log.isEnabled())"
                + "    log.log(\"Listening for connections on port \" + $0.getLocalPort());"
                + "  Socket result = $proceed($$);"
                + "  $_ = result;"
                + "  if (log.isEnabled())"
                + "    log.log(\"Accepted connection \" + result + \" on port \" + $0.getLocalPort());"
                + "}");
          }
          else if (isWatchdogProcess && "available".equals(mc.getMethodName())) {
            // Every call named available in connectToChild reports 0 bytes, whatever its receiver
            // class.
            mc.replace("{"
                + "  $_ = 0;"
                + "}");
          }
        }
      });
    }
    catch (NotFoundException e) {
    }
  }

  private void processCreateProcess(ClassLoader cl, CtClass clazz) throws Exception {
    // Unlike connectToChild, a missing createProcess method is not caught and aborts process.
    CtMethod m = clazz.getDeclaredMethod("createProcess");
    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if ("java.lang.ProcessBuilder".equals(mc.getClassName()) && "start".equals(mc.getMethodName())) {
          // Adds one argument to the builder's command list, made of "-" followed by the pair's
          // key and value, before start runs with the original arguments.
          mc.replace("{"
              + "  KeyValuePair pair = ReloadBuddy.getInstance().getResinPatch();"
              + "  java.util.List command = $0.command();"
              + "  command.add(\"-\" + pair.getKey() + pair.getValue());"
              + "  $_ = $proceed($$);"
              + "}");
        }
      }
    });
  }
}
