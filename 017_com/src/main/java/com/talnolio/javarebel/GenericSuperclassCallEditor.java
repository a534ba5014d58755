/*
 * Rewrites every call named getGenericSuperclass, whatever its receiver type, so it runs on the
 * class that ReflectionHelper3.getManagedClassFromVersioned returns for the original receiver.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class GenericSuperclassCallEditor extends ExprEditor {
  
  /**
   * Resolved once and cached; only its name is used, in the generated source.
   */
  static Class managedClassResolverClass;

  final AnnotatedSuperclassProcessor processor;
  
  GenericSuperclassCallEditor(AnnotatedSuperclassProcessor processor) {
    this.processor = processor;
  }
  
  public void edit(MethodCall call) throws CannotCompileException {
    // Redirects getGenericSuperclass to the class that
    // ReflectionHelper3.getManagedClassFromVersioned returns for the call's target ($0). $$ passes
    // the original arguments through unchanged.
    if (call.getMethodName().equals("getGenericSuperclass")) {
      StringBuffer sb = new StringBuffer();
      sb.append("$_  = ");
      sb.append((managedClassResolverClass == null ? managedClassResolverClass = new ReflectionHelper3[0].getClass().getComponentType() : managedClassResolverClass).getName());
      sb.append(".getManagedClassFromVersioned($0).");
      // For x.getGenericSuperclass() the result is $_ =
      // com.talnolio.javarebel.ReflectionHelper3.getManagedClassFromVersioned(x).getGenericSuperclass().
      sb.append(call.getMethodName());
      sb.append("($$);");
      sb.append("");
      
      call.replace(sb.toString());
    }
  }
}
