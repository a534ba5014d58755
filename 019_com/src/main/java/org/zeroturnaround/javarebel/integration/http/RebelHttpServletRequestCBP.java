/*
 * Patches a servlet request class once. It adds a __rebelWrapper field, a setter named
 * addRebelWrapper and the RebelHttpServletRequest interface. It then appends code to
 * getHeader(String) so that, once a wrapper is set, the wrapper receives the original return value
 * and the header name, and its result replaces that value.
 */
package org.zeroturnaround.javarebel.integration.http;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets a request wrapper post-process the values returned by getHeader.
 */
public final class RebelHttpServletRequestCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // A class that already has the field was processed before and is left alone; getField throws
    // when no such field is found.
    try {
      ctClass.getField("__rebelWrapper");
      return; // field exists
    } catch (Exception e) {
      // ignore, field does not exist
    }

    // add wrapper field
    ctClass.addField(CtField.make("private " + HttpServletRequestWrapper.class.getName() + " __rebelWrapper = null;", ctClass));

    // add rebel methods
    ctClass.addMethod(CtMethod.make(
     "public void addRebelWrapper(" + HttpServletRequestWrapper.class.getName() + " wrapper) {" +
     "  __rebelWrapper = wrapper;" +
     "}", ctClass));

    ctClass.addInterface(cp.get(RebelHttpServletRequest.class.getName()));


    // intercept getHeader
    ctClass.getDeclaredMethod ("getHeader", cp.get(new String[]{String.class.getName()})).insertAfter(
      "if (__rebelWrapper != null) { " +
      " $_ = __rebelWrapper.getHeader($_, $1);" +
      "}"
    );
  }
}
