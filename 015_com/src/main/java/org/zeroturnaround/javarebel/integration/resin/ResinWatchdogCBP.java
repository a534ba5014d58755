/*
 * Adds Resin-specific edits to the watchdog instrumentation from WatchdogProcessCBP, which runs
 * first. The createProcess call in run is wrapped to remember the started process and its output
 * stream in two added fields. The later ServerSocket.accept call is replaced by a polling loop
 * that reads those fields, so run must reach createProcess before accept. The loop waits for the
 * child to connect while forwarding the child's standard output.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

public class ResinWatchdogCBP extends WatchdogProcessCBP {

  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    super.process(pool, loader, clazz);

    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("com.caucho.vfs");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    final String processField = "__process";
    clazz.addField(CtField.make("private java.lang.Process " + processField + ";", clazz));
    final String jvmOutField = "__jvmOut";
    // Holds the fifth createProcess argument, the stream that receives the child JVM's output.
    clazz.addField(CtField.make("private com.caucho.vfs.WriteStream " + jvmOutField + ";", clazz));

    CtMethod run = clazz.getDeclaredMethod("run");
    run.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("com.caucho.boot.ResinWatchdog".equals(m.getClassName()) && "createProcess".equals(m.getMethodName())) {
          // The same process is still returned; filling the two fields is the only added effect.
          m.replace(
              "{" +
              "  Process process = $proceed($$);" +
              "  " + processField + " = process;" +
              "  " + jvmOutField + " = $5;" +
              "  $_ = process;" +
              "}");
        } else if ("java.net.ServerSocket".equals(m.getClassName()) && "accept".equals(m.getMethodName())) {
          // With a one-second timeout and at most 120 attempts, the wait lasts about two minutes.
          // After each attempt, all bytes currently available from the child's stdout are copied
          // to jvmOut in chunks of up to 1024. If nothing connects, s stays null and null is
          // returned to run.
          m.replace(
              "{" +
              "  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");" +
              "  $0.setSoTimeout(1000);" +
              "  InputStream stdIs = " + processField + ".getInputStream();" +
              "  OutputStream stdOs = " + processField + ".getOutputStream();" +
              "  WriteStream jvmOut = " + jvmOutField + ";" +
              "  byte[] data = new byte[1024];" +
              "  Socket s = null;" +
              "  for (int i = 0; i < 120 && s == null; i++) {" +
              "    if (log.isEnabled())" +
              "      log.log(\"Listening for connections on port \" + $0.getLocalPort() + \" (\" + i + \")\");" +
              "    try {" +
              "      s = $0.accept();" +
              "    } catch (SocketTimeoutException e) {}" +
              "    while (stdIs.available() > 0) {" +
              "      int len = stdIs.read(data, 0, data.length);" +
              "      if (len < 0) break;" +
              "      jvmOut.write(data, 0, len);" +
              "      jvmOut.flush();" +
              "    }" +
              "  }" +
              "  if (log.isEnabled())" +
              "    log.log(\"Accepted connection \" + s + \" on port \" + $0.getLocalPort());" +
              "  $_ = s;" +
              "}");
        }
      }
    });
  }

}
