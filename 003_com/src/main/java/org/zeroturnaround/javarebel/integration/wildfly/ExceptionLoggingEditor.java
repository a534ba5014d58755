/*
 * Rewrites each call to one named method so the result is assigned as usual and then a
 * caller-supplied statement runs. Any Exception thrown by either is logged through the WildFly
 * logger and rethrown, so the caller still sees it.
 */
package org.zeroturnaround.javarebel.integration.wildfly;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

final class ExceptionLoggingEditor extends ExprEditor {

  private final String method;
  
  /**
   * Source text spliced in after $_ is set, so it can read the call's result.
   */
  private final String insertAfterCall;
  
  ExceptionLoggingEditor(String method, String insertAfterCall) {
    this.method = method;
    this.insertAfterCall = insertAfterCall;
  }

  public void edit(MethodCall methodCall) throws CannotCompileException {
    if (!method.equals(methodCall.getMethodName())) {
      return;
    }       
    methodCall.replace(
        "{" +
        "  try {" +
        "    $_ = $proceed($$);" +
        "    " + insertAfterCall + "" +
        "  } catch (Exception e) {" +
        "    LoggerFactory.getLogger(\"WildFly\").error(e);" +
        "    throw e;" +
        "  }" +
        "}");
  }
}
