/*
 * Adds an origin Class slot to a type-description class and passes it on to derived objects.
 * Objects created by a new expression inside withName and validated receive this instance's origin
 * when both implement JrType. While jrOrigin is set, getDeclaredMethods answers from the loaded
 * origin class, keeping only methods declared on it. jrSetOrigin is the only shown writer of
 * jrOrigin, so until it is called the original getDeclaredMethods body runs.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CBPs.DirectProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InstrumentedTypeDefaultCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Cuts the package name at "dynamic.scaffold" to find the library root. For
    // a.b.dynamic.scaffold, lastIndexOf gives 4 and the prefix is "a.b.", so the imports become
    // a.b.description.type and so on. A package without that segment gives -1, and substring
    // throws.
    String packagePrefix = ctClass.getPackageName().substring(0, ctClass.getPackageName().lastIndexOf("dynamic.scaffold"));
    cp.importPackage(packagePrefix + "description.type");
    cp.importPackage(packagePrefix + "description.method");
    cp.importPackage(packagePrefix + "matcher");

    ExprEditor exprEditor = new ExprEditor() {
      @Override
      public void edit(NewExpr expr) throws CannotCompileException {
        // Keeps each construction as it was, then copies the enclosing instance's origin onto the
        // new object when both are JrType.
        expr.replace("{" +
            "  $_ = $proceed($$);" +
            "  if ($_ instanceof JrType && this instanceof JrType) {" +
            "    ((JrType)$_).jrSetOrigin(((JrType)this).jrGetOrigin());" +
            "  }" +
            "}");
      }
    };

    DirectProcessor processor = CBPs.process(cp, ctClass);
    processor.importClass(JrType.class)
             .addInterface(JrType.class)
             .addLoggerField("jrLog", "ByteBuddy")
             .addField("private Class jrOrigin;")
             .addMethod("public Class jrGetOrigin() {return jrOrigin;}")
             .addMethod("public void jrSetOrigin(Class o) {jrOrigin = o;}")
             .addMethod("public void jrClearCaches() {}")
             .insertBefore("getDeclaredMethods",
             "if (jrOrigin != null) {" +
                 "  TypeDescription desc = new TypeDescription$ForLoadedType(jrOrigin);" +
                 "  MethodList list = new MethodList$ForTokens(this, desc.getDeclaredMethods().asTokenList(ElementMatchers.is(desc)));" +
                 "  jrLog.trace(\"Method list: {}\", list);" +
                 "  return list;" +
                 "}")
            .instrument("withName", exprEditor);
    processor.instrument("validated", exprEditor);
  }

}
