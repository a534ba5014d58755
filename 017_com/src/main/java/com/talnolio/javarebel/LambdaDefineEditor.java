/*
 * Rewrites the defineAnonymousClass call inside spinInnerClass so the class bytes in its second
 * argument first pass through LambdaSupport.processLambda, and so the defined class is passed to
 * LambdaSupport.registerLambda when a different array came back.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class LambdaDefineEditor extends ExprEditor {

  final LambdaProcessor _proc;
  static Class<?> _lambdaRegistryClass;

  LambdaDefineEditor(LambdaProcessor proc) {
    _proc = proc;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    if ("defineAnonymousClass".equals(call.getMethodName())) {
      StringBuffer expr = new StringBuffer();
      // The replacement names lambdaClassName, samBase, samMethodType and the impl values without
      // declaring them, so they must resolve to fields or locals of the edited method.
      expr.append("byte[] originalBytes = $2;");
      expr.append("$2 = ");
      expr.append(_lambdaRegistryClass != null ? _lambdaRegistryClass.getName() : (_lambdaRegistryClass = new LambdaSupport[0].getClass().getComponentType()).getName());
      expr.append(".processLambda(originalBytes, lambdaClassName, $1, samBase, implDefiningClass, ");
      expr.append("  samMethodType, implMethodClassName, implMethodName, implMethodDesc, implKind);");
      expr.append("$_ = $proceed($$);");
      // This compares references: registration happens only when processLambda returned another
      // array object, not when it returned the same array.
      expr.append("if (originalBytes != $2) ");
      expr.append("  ");
      expr.append(_lambdaRegistryClass != null ? _lambdaRegistryClass.getName() : (_lambdaRegistryClass = new LambdaSupport[0].getClass().getComponentType()).getName());
      expr.append(".registerLambda($1, $_, samBase, samMethodName, samMethodType.toMethodDescriptorString(), implMethodClassName, implMethodName, implMethodDesc);");
      expr.append("");
      call.replace(expr.toString());
    }
  }

}
