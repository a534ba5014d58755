/*
 * Rewrites proxy define calls inside the method that ProxyClassProcessor chose. A call is replaced
 * only if it is named defineClass0 or is a synthetic access$ method of java.lang.reflect.Proxy,
 * and only if its signature is one of the two listed. Both signatures begin with a loader, a name
 * and a byte array.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ProxyDefineClassEditor extends ExprEditor {

  final ProxyClassProcessor processor;

  ProxyDefineClassEditor(ProxyClassProcessor processor) {
    this.processor = processor;
  }

  public void edit(MethodCall call) throws CannotCompileException {
    String name = call.getMethodName();
    String className = call.getClassName();
    String sig = call.getSignature();

    if ("defineClass0".equals(name) ||
        ("java.lang.reflect.Proxy".equals(className) && name.startsWith("access$"))) {

      // Here $1, $2 and $3 are the loader, the class name and the byte array. The replacement also
      // reads interfaces, a local that exists only in methods ProxyClassProcessor has prepared.
      if ("(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;".equals(sig) ||
          "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Class;".equals(sig)) {

        // use the reloaded proxy class if there is one, else define it as usual
        call.replace("{"
            + "  Class result = " + ProxyClassReloader.class.getName() + "#getProxyClass($1, $2, $3, interfaces);"
            + "  if (result == null)"
            + "    result = $proceed($$);"
            + "  $_ = result;"
            + "}");
      }
    }
  }
}
