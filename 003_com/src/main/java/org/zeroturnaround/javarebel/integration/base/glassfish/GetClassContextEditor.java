/*
 * Expression editor that the Felix wiring processor applies to searchDynamicImports. Each
 * getClassContext call inside that method is replaced by code that drops classes whose names start
 * with either package prefix. The original array is kept when nothing is dropped.
 */
package org.zeroturnaround.javarebel.integration.base.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/** Removes javarebel objects out */
class GetClassContextEditor extends ExprEditor {
  private final FelixBundleWiringImplBaseCBP processor;

  GetClassContextEditor(FelixBundleWiringImplBaseCBP processor) {
    this.processor = processor;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    if (m.getMethodName().equals("getClassContext")) {
      // Example: a context of [A, org.zeroturnaround.X, B] yields a new array [A, B]. A context of
      // [A, B] has equal lengths, so the original array object is returned uncopied.
      m.replace("{"
          + "  Class[] classes = $proceed($$);"
          + "  List result = new ArrayList(classes.length);"
          + "  for (int i=0; i < classes.length; i++) {"
          + "    String s = classes[i].getName();"
          + "    if (s.startsWith(\"org.zeroturnaround\")"
          + "      || s.startsWith(\"com.talnolio\"))"
          + "       continue;"
          + "    result.add(classes[i]);"
          + "  }"
          + "  if (classes.length == result.size()) $_ = classes;"
          + "  else $_ = (Class[]) result.toArray(new Class[0]);"
          + "}");
    }
  }

}
