/*
 * Applied by ClassLoaderProcessor2 to findClass, this editor rewrites calls to defineClass(String,
 * byte[], CodeSource, Manifest) so that the byte array first goes through
 * BootstrapClasses.findBootstrappedClass.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.BootstrapClasses;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class DefineClassManifestEditor extends ExprEditor {
  final ClassLoaderProcessor2 processor;
  DefineClassManifestEditor(ClassLoaderProcessor2 processor) {
    super();
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall methodCall) throws CannotCompileException {
    // Both the name and the full signature must match, so other defineClass overloads are left
    // alone. This form has no offset or length argument, so swapping $2 is enough.
    if (methodCall.getMethodName().equals("defineClass") &&
        methodCall.getSignature().equals("(Ljava/lang/String;[BLjava/security/CodeSource;Ljava/util/jar/Manifest;)Ljava/lang/Class;")) {
      methodCall.replace("{" +
          " $2 = " + BootstrapClasses.class.getName() + ".findBootstrappedClass($0, $1, $2);" +
          " $_ = $proceed($$);" +
          "}");
    }
  }

}
