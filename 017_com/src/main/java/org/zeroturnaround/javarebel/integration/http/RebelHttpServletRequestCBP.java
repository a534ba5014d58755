/*
 * Rewrites a request class's bytecode with Javassist so that an attached HttpServletRequestWrapper
 * can alter header values. It adds a private __rebelWrapper field, an addRebelWrapper setter for
 * that field, and the RebelHttpServletRequest interface. It also adds code at the end of
 * getHeader(String) that passes the result through the wrapper. The field doubles as a marker, so
 * a class that already has it is skipped. The static Class fields are filled lazily, and only
 * their names are spliced into the generated source.
 */
package org.zeroturnaround.javarebel.integration.http;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public final class RebelHttpServletRequestCBP extends JavassistClassBytecodeProcessor {

  static Class httpServletRequestWrapperClass;
  static Class stringClass;
  static Class rebelHttpServletRequestClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // already done?
    try {
      // getField throws when the field is absent, so reaching the return means this class was
      // already rewritten; adding the field and method a second time would fail.
      ctClass.getField("__rebelWrapper");
      return;
    } catch (Exception e) {
    }

    // declare field
    if (httpServletRequestWrapperClass == null) {
      httpServletRequestWrapperClass = new HttpServletRequestWrapper[0].getClass().getComponentType();
    }
    ctClass.addField(CtField.make("private " + httpServletRequestWrapperClass.getName() + " __rebelWrapper = null;", ctClass));

    //declare method
    if (httpServletRequestWrapperClass == null) {
      httpServletRequestWrapperClass = new HttpServletRequestWrapper[0].getClass().getComponentType();
    }
    CtMethod addRebelWrapperMethod = CtMethod.make("public void addRebelWrapper("+httpServletRequestWrapperClass.getName()+" wrapper) {" +
      "  __rebelWrapper = wrapper;" +
      "}", ctClass);
    ctClass.addMethod(addRebelWrapperMethod);

    // add the interface
    if (rebelHttpServletRequestClass == null) {
      rebelHttpServletRequestClass = new RebelHttpServletRequest[0].getClass().getComponentType();
    }
    ctClass.addInterface(cp.get(rebelHttpServletRequestClass.getName()));

    // intercept calls
    if (stringClass == null) {
      stringClass = new String[0].getClass().getComponentType();
    }

    // $_ is the value getHeader already computed and $1 is the name argument; with no wrapper
    // attached, the original value is returned unchanged. getDeclaredMethod throws if this class
    // does not itself declare getHeader(String).
    ctClass.getDeclaredMethod("getHeader", cp.get(new String[] {stringClass.getName()})).
      insertAfter("if (__rebelWrapper != null) {" +
        "  $_ = __rebelWrapper.getHeader($_, $1);" +
        "}");
  }

}
