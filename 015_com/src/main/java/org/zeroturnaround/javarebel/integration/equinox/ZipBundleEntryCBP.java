/*
 * When the processed class declares a bundleFile field, adds a jrGetBasefileURL method to that
 * field's declared type. It then redirects the toURL calls inside getLocalURL to that method. If
 * the field is not found, nothing is changed.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ZipBundleEntryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, final CtClass cc)
  throws Exception {
    CtField bundleFileField = JavassistUtil.getDeclaredField(cc, "bundleFile");
    if (bundleFileField != null) {
      CtClass zipBundleFileClass = bundleFileField.getType();
      String body = "public String jrGetBasefileURL() throws Exception {" +
        "  return null;" +
        "}";
      // The added body returns null. It gives the rewritten getLocalURL below a method to compile
      // against on the field's type. ZipBundleFileCBP adds a method with the same signature that
      // caches the base file URL.
      CtMethod m = CtNewMethod.make(body, zipBundleFileClass);
      zipBundleFileClass.addMethod(m);

      cc.getDeclaredMethod("getLocalURL").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("toURL".equals(m.getMethodName())) {
            // Every toURL call in getLocalURL is replaced, whatever object it is called on.
            m.replace("$_ = bundleFile.jrGetBasefileURL();");
          }
        }
      });
    }
  }
}
