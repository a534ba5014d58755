/*
 * Edits the body of a class loader's defineClass(String, Resource...) method, as applied by
 * ClassLoaderProcessor2. Nested defineClass calls that take a ByteBuffer or a byte array with a
 * CodeSource get their data argument replaced by the result of
 * BootstrapClasses.findBootstrappedClass before the call proceeds.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.util.BootstrapClasses;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class DefineClassEditor extends ExprEditor {
  final ClassLoaderProcessor2 processor;
  DefineClassEditor(ClassLoaderProcessor2 processor) {
    super();
    this.processor = processor;
  }

  @Override
  public void edit(MethodCall methodCall) throws CannotCompileException {
    if (methodCall.getMethodName().equals("defineClass")) {
      // For the ByteBuffer form only the buffer ($2) is swapped, because a buffer carries its own
      // position and limit.
      if (methodCall.getSignature().equals("(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/CodeSource;)Ljava/lang/Class;")) {
        methodCall.replace("{" +
            " $2 = " + BootstrapClasses.class.getName() + ".findBootstrappedClass($0, $1, $2);" +
            " $_ = $proceed($$);" +
            "}");
      } else if (methodCall.getSignature().equals("(Ljava/lang/String;[BIILjava/security/CodeSource;)Ljava/lang/Class;")) {
        // For the byte-array form the len argument ($4) is reset to the substitute array's length,
        // since findBootstrappedClass may return an array of a different size; the offset ($3) is
        // passed on as it was.
        methodCall.replace("{" +
            " $2 = " + BootstrapClasses.class.getName() + ".findBootstrappedClass($0, $1, $2);" +
            " $4 = $2.length;" +
            " $_ = $proceed($$);" +
            "}");
      }
    }
  }

}
