/*
 * Extends the package list the instrumented class loader defers to its parent. In each constructor
 * that calls a superclass constructor, every write to deferPackages is replaced by code that
 * copies the assigned array, appends a wildcard pattern for each entry of packagesToHide and
 * stores the longer array instead.
 */
package org.zeroturnaround.javarebel.integration.powermock;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes sure that JRebel classes are deferred by Powermock classloader.
 */
public class PowermockDeferSupportingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    final String[] packagesToHide = new String[]{
        "com.talnolio.javarebel",
        "org.zeroturnaround.javarebel",
        "com.talnolio.jrebelbase",
        "org.zeroturnaround.jrebel",
        "com.talnolio.reload"};
    final CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (CtConstructor ctConstructor : ctConstructors) {
      // Only constructors that call a superclass constructor are edited; those delegating to
      // this(...) are left as they are.
      if (ctConstructor.callsSuper()) {
        ctConstructor.instrument(new ExprEditor() {
          // Redefining deferPackages by extending the original list of packages.
          @Override
          public void edit(FieldAccess f) throws CannotCompileException {
            if ("deferPackages".equals(f.getFieldName()) && f.isWriter()) {
              StringBuilder code = new StringBuilder();
              // $1 is the array being assigned; Arrays.asList wraps it and the ArrayList copy
              // makes it growable. For example, an assigned array of two patterns ends up with
              // seven entries: the two followed by the five names from packagesToHide, each with
              // .* appended.
              code.append("List list = new ArrayList(Arrays.asList($1));\n");
              for (String pack : packagesToHide) {
                code.append("list.add(\"").append(pack).append(".*\");\n");
              }
              // $0 is the object whose field is written; toArray(new String[0]) yields the
              // String[] type the field needs.
              code.append("$0.deferPackages = (String[]) list.toArray(new String[0]);");
              f.replace(code.toString());
            }
          }
        });
      }
    }
  }
}
