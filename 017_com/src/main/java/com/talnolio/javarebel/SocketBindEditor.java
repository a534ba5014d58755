/*
 * Expression editor that rewrites each call to a method named bind inside the edited method. On
 * success the replacement logs the address and port. On IOException it logs the failure and, on
 * Linux, runs a shell pipeline over netstat output that lists listening process ids with their
 * command lines. It then logs the process's stderr, its stdout and its exit code, and rethrows the
 * original exception.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class SocketBindEditor extends ExprEditor {

  final SocketBindProcessor processor;

  SocketBindEditor(SocketBindProcessor processor) {
    this.processor = processor;
  }

  public void edit(MethodCall mcall) throws CannotCompileException {
    String methodName = mcall.getMethodName();
    if ("bind".equals(methodName)) {
      // The source uses LoggerFactory, MiscUtil, IOException and the reader classes without
      // package names, so it compiles only with the package imports that SocketBindProcessor adds
      // first. $1 and $2 are the first two arguments of bind. Any Throwable from the diagnostic is
      // logged and swallowed, so the exception rethrown is always the original IOException.
      mcall.replace("{" +
              "  try {" +
              "    $_ = $proceed($$);" +
              "    LoggerFactory#getLogger(\"SocketTest\").info(\"Server bound to: \" + $1 + \":\" + $2);" +
              "  } catch (IOException e) {" +
              "    LoggerFactory#getLogger(\"SocketTest\").info(\"Connection failed to: \" + $1 + \":\" + $2, e);" +
              "    if (MiscUtil.isLinux()) {" +
              "      try {" +
              "        String command = \"for pid in `netstat -tlpn | awk '{print $7}'| sort -u | sed 's/\\/.*//'| egrep '[0-9]+'`;do echo -n $pid:' ' && cat /proc/$pid/cmdline && echo ; done\";" +
              "        LoggerFactory#getLogger(\"SocketTest\").info(\"exec: \" + command);" +
              "        Process p = Runtime.getRuntime().exec(new String[]{ \"/bin/sh\", \"-c\", command });" +
              "        InputStream stderr = p.getErrorStream();" +
              "        InputStreamReader stderrr = new InputStreamReader(stderr);" +
              "        BufferedReader stderrbr = new BufferedReader(stderrr);" +
              "        InputStream stdout = p.getInputStream();" +
              "        InputStreamReader stdoutr = new InputStreamReader(stdout);" +
              "        BufferedReader stdoutbr = new BufferedReader(stdoutr);" +
              "        String line = null;" +
              "        while ( (line = stderrbr.readLine()) != null) {" +
              "          LoggerFactory#getLogger(\"SocketTest\").info(\"Error: \" + line);" +
              "        }" +
              "        while ( (line = stdoutbr.readLine()) != null) {" +
              "          LoggerFactory#getLogger(\"SocketTest\").info(\"Message: \" + line);" +
              "        }" +
              "        int exitVal = p.waitFor();" +
              "        LoggerFactory#getLogger(\"SocketTest\").info(\"Result: \" + exitVal);" +
              "        while ( (line = stdoutbr.readLine()) != null) {" +
              "          LoggerFactory#getLogger(\"SocketTest\").info(\"Message: \" + line);" +
              "        }" +
              "        stderr.close();" +
              "        stderrr.close();" +
              "        stderrbr.close();" +
              "        stdout.close();" +
              "        stdoutr.close();" +
              "        stdoutbr.close();" +
              "        p.destroy();" +
              "      } catch (Throwable ex) {" +
              "        LoggerFactory#getLogger(\"SocketTest\").info(\"Problem with exec: \" + ex.getMessage());" +
              "      }" +
              "    }" +
              "    throw e;" +
              "  }" +
              "}");
    }
  }
}
