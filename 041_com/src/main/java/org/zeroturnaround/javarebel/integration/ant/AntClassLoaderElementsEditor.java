/*
 * Javassist expression editor that rewrites calls to a method named elements inside an
 * instrumented Ant class loader method, so the integration can answer resource lookups first.
 */
package org.zeroturnaround.javarebel.integration.ant;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class AntClassLoaderElementsEditor extends ExprEditor {

  private final AntClassLoaderCBP owner;

  AntClassLoaderElementsEditor(AntClassLoaderCBP owner) {
    this.owner = owner;
  }

  @Override
  public void edit(MethodCall call) throws CannotCompileException {
    // The replacement returns the integration's URL for a replaced resource, falls back to an
    // empty enumeration when that URL is null, and otherwise runs the original call; the edited
    // method must declare __name and return a URL.
    if ("elements".equals(call.getMethodName())) {
      call.replace("{"
                   + "  Integration integration = IntegrationFactory.getInstance();"
                   + "  if (integration.isResourceReplaced(this, __name)) {"
                   + "    URL url = integration.findResource(this, __name);"
                   + "    if (url != null)"
                   + "      return url;"
                   + "    $_ = new CollectionUtils$EmptyEnumeration();"
                   + "  }"
                   + "  else {"
                   + "    $_ = $proceed($$);"
                   + "  }"
                   + "}");
    }
  }
}
