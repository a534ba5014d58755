/*
 * Rewrites a response class with Javassist so that an attached HttpServletResponseWrapper can
 * replace what getOutputStream and getWriter return. It can also change or suppress the lengths
 * passed to the content-length setters. A private __rebelWrapper field, set through the added
 * addRebelWrapper method, stores the wrapper and also marks the class as done. The generated
 * snippets name ServletOutputStream, PrintWriter and RebelOutputStream by simple name, so the
 * matching packages are imported into the pool before anything is compiled.
 */
package org.zeroturnaround.javarebel.integration.http;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public final class RebelHttpServletResponseCBP extends JavassistClassBytecodeProcessor {

  static Class rebelHttpServletResponseClass;
  static Class httpServletResponseWrapperClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // already done?
    try {
      // The field's presence means an earlier pass already did all the steps below, so the class
      // is left untouched.
      ctClass.getField("__rebelWrapper");
      return;
    } catch (Exception e) {
    }

    // import packages if needed
    cp.importPackage("java.io");
    // Import the servlet package so the stream cast in the getOutputStream snippet compiles.
    cp.importPackage("javax+servlet".replace('+', '.'));
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.http");

    //declare field
    if (httpServletResponseWrapperClass == null) {
      httpServletResponseWrapperClass = new HttpServletResponseWrapper[0].getClass().getComponentType();
    }
    ctClass.addField(CtField.make("private " + httpServletResponseWrapperClass.getName() + " __rebelWrapper = null;", ctClass));

    // declare method
    try {
      if (httpServletResponseWrapperClass == null) {
        httpServletResponseWrapperClass = new HttpServletResponseWrapper[0].getClass().getComponentType();
      }
      // This setter also hands the wrapper's injection manager to a stream that already exists. It
      // relies on the class having a field named outputStream; if that field is missing,
      // compilation throws and the catch below adds a plain setter instead.
      CtMethod addRebelWrapperMethod = CtMethod.make("public void addRebelWrapper("+httpServletResponseWrapperClass.getName()+" wrapper) {"+
        "  __rebelWrapper = wrapper;"+
        "  if (outputStream != null && outputStream instanceof RebelOutputStream) {"+
        "    ((RebelOutputStream)outputStream).setInjectionManager(wrapper.getInjectionManager());"+
        "  }"+
        "}", ctClass);
      ctClass.addMethod(addRebelWrapperMethod);
    } catch (Exception e) {
      if (httpServletResponseWrapperClass == null) {
        httpServletResponseWrapperClass = new HttpServletResponseWrapper[0].getClass().getComponentType();
      }
      // Fallback setter that only stores the wrapper, used when the richer version could not
      // compile against this class.
      ctClass.addMethod(CtMethod.make("public void addRebelWrapper("+httpServletResponseWrapperClass.getName()+" wrapper) {" +
          "  __rebelWrapper = wrapper;" +
          "}", ctClass));
    }

    // add the interface
    if (rebelHttpServletResponseClass == null) {
      rebelHttpServletResponseClass = new RebelHttpServletResponse[0].getClass().getComponentType();
    }
    ctClass.addInterface(cp.get(rebelHttpServletResponseClass.getName()));

    // intercept calls
    ctClass.getDeclaredMethod("getOutputStream", cp.get(new String[0])).
      insertAfter("if (__rebelWrapper != null) {" +
        "  $_ = (ServletOutputStream)__rebelWrapper.getOutputStream($_);" +
        "}");

    // As with getOutputStream above, the returned writer is swapped for the wrapper's result; the
    // cast is needed because the wrapper hands back Object.
    ctClass.getDeclaredMethod("getWriter", cp.get(new String[0])).
    	insertAfter("if (__rebelWrapper != null) {" +
      	"  $_ = (PrintWriter)__rebelWrapper.getWriter($_);" +
      	"}");

    // Runs before the original body. A non-null Long from the wrapper replaces the argument; for
    // example, if it returns 120 for a call with 100, the body runs with 120. A null result makes
    // the method return without setting any length.
    ctClass.getDeclaredMethod("setContentLength", cp.get(new String[] {"int"})).
      insertBefore("if (__rebelWrapper != null) {" +
        "  Long result = __rebelWrapper.setContentLength((long)$1);" +
	      "  if (result != null) {" +
        "    $1 = result.intValue();" +
        "  } else {" +
        "    return;" +
        "  }" +
        "}");

    // The same rule applies to the long variant; classes that do not declare setLongContentLength
    // are left as they are, because NotFoundException is swallowed.
    try {
      ctClass.getDeclaredMethod("setLongContentLength", cp.get(new String[] {"long"})).
        insertBefore("if (__rebelWrapper != null) {" +
          "  Long result = __rebelWrapper.setContentLength($1);" +
          "  if (result != null) {" +
          "    $1 = result.longValue();" +
          "  } else {" +
          "    return;" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
    }
  }

}
