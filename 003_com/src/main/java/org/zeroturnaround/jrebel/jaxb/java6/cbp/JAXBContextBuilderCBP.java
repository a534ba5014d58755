/*
 * Patches a JAXB context builder class by adding a rebuild method and rewriting build, so that
 * each access to the field isb yields
 * JaxbMarshallerProxy.createProxyInstance(JAXBContextImpl.class, ...) applied to the field's
 * value.
 */
package org.zeroturnaround.jrebel.jaxb.java6.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXBContextBuilderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    // A class that already declares rebuild has been patched, so processing it again returns
    // without changes.
    if (JavassistUtil.hasDeclaredMethod(clazz, "rebuild")) {
      return;
    }
    // These imports let the compiled snippets below name JaxbMarshallerProxy and JAXBContextImpl
    // without package prefixes.
    pool.importPackage("org.zeroturnaround.jrebel.jaxb.java6.proxy");
    pool.importPackage("com.sun.xml.internal.bind.v2.runtime");

    CtMethod m = CtNewMethod.make("public void rebuild() {return new JAXBContextImpl($0);}", clazz);
    clazz.addMethod(m);

    CtMethod build = clazz.getDeclaredMethod("build");
    build.instrument(new ExprEditor() {
      public void edit(FieldAccess fieldAccess) throws CannotCompileException {
        if (fieldAccess.getFieldName().equals("isb")) {
          fieldAccess.replace("$_ = JaxbMarshallerProxy.createProxyInstance(JAXBContextImpl.class, $proceed($$));");
        }

      }
    });
  }
}
