/*
 * Patches the run method of a Byte Buddy class-definition action. Its call through the byte-array
 * class loader's static access method now goes through BuilderContext.defineAndBind and uses the
 * original call only when that returns null. A static logger field is added for the injected trace
 * line.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassDefinitionActionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(BuilderContext.class.getName());

    // add a logger
    ctc.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"ByteBuddy\");", ctc));

    // The signature check below needs the slash form of the package, for example a.b.c becomes
    // a/b/c.
    final String currentPackage = ctc.getPackageName().replace('.', '/');

    ctc.getDeclaredMethod("run").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if (methodCall.getMethodName().startsWith("access")) {
          // Matches only the access method taking (ByteArrayClassLoader, String, byte[], int, int,
          // ProtectionDomain) and returning Class; $1, $2, $3 and $6 supply loader, name, bytes
          // and ProtectionDomain, leaving out the two ints.
          if (methodCall.getSignature().equals("(L" + currentPackage + "/ByteArrayClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;")) {
            methodCall.replace(   
                "jrLogger.trace(\"ByteArrayClassLoader is defining '{}'\", $2);" +
                "$_ = BuilderContext.defineAndBind($1, $2, $3, $6);" +
                "if ($_ == null) {" +
                "  $_ = $proceed($$);" +
                "}" + 
                "");
          }
        }
      }
    });
  }

}
