/*
 * Makes a virtual-file class implement JrVirtualFile by adding three bridge methods that forward
 * to the class's own getPathNameRelativeTo, getParent and getChild. Each bridge is compiled under
 * a jr-prefixed name, marked synthetic, and then renamed to the original name. It thereby
 * overloads the existing method by an interface-typed parameter or return type.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JrVirtualFile;

public class VirtualFileCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage(JrVirtualFile.class.getName());
    ctClass.addInterface(pool.get(JrVirtualFile.class.getName()));
    CtMethod newMethod = CtNewMethod.make(
        "public String jrGetPathNameRelativeTo(JrVirtualFile parent) throws IllegalArgumentException {" +
        "  return getPathNameRelativeTo((" + ctClass.getName() + ") parent);" +
        "}", ctClass);
    JavassistUtil.makeMethodSynthetic(newMethod);
    // Compiling under the jr name keeps getParent() in the body bound to the existing method.
    // After the rename, both methods share a name and differ only in return type, which bytecode
    // permits.
    newMethod.setName("getPathNameRelativeTo");
    ctClass.addMethod(newMethod);
    newMethod = CtNewMethod.make(
        "public JrVirtualFile jrGetParent() {" +
        "  return getParent();" +
        "}", ctClass);
    JavassistUtil.makeMethodSynthetic(newMethod);
    newMethod.setName("getParent");
    ctClass.addMethod(newMethod);
    newMethod = CtNewMethod.make(
        "public JrVirtualFile jrGetChild(String path) {" +
        "  return getChild($$);" +
        "}", ctClass);
    JavassistUtil.makeMethodSynthetic(newMethod);
    newMethod.setName("getChild");
    ctClass.addMethod(newMethod);
  }

}
