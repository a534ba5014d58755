/*
 * Instruments a servlet response implementation with Javassist so that a
 * HttpServletResponseWrapper can be attached to it at runtime. It adds a __rebelWrapper field, an
 * addRebelWrapper setter and the RebelHttpServletResponse interface. It then hooks
 * getOutputStream, getWriter, setHeader, addHeader and the content-length setters so that, once a
 * wrapper is set, each of them is routed through it. The class is chosen by exact name, which also
 * selects the expression used to reach the response's output stream; a class of any other name is
 * left untouched.
 */
package org.zeroturnaround.javarebel.integration.http;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds "RebelHttpServletResponse" interface to HttpServletResponse implementation.
 */
public final class RebelHttpServletResponseCBP extends JavassistClassBytecodeProcessor {
  private static final Logger logger = LoggerFactory.getLogger("XRebel");
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    try {
      // Doubles as the guard: if the field already exists, no exception is thrown and the whole
      // patch is skipped, so a class is never patched twice.
      cc.getField("__rebelWrapper");
    } catch (Exception e) {
      // os and ow are source expressions spliced into generated code. ow stays null outside the
      // isJetty branch, so the generated line reads "java.io.Writer __writer = null;" and the
      // writer block is skipped.
      String os = "";
      String ow = null;
      if (isWas(cc)) {
        logger.info("this is WAS");
        os = "_rawOut";
      } else if (isCatalina(cc)) {
        logger.info("this is Catalina");
        os = "outputBuffer";
      } else if (isWeblogic(cc)) {
        logger.info("this is Weblogic");
        os = "outputStream";
      } else if (isJetty(cc)) {
        logger.info("this is Jetty");
        // Uses the _out field when the class declares one, and otherwise reads the stream through
        // _connection.getOutputStream().
        try {
          cc.getField("_out");
          os = "_out";
        } catch (NotFoundException e2) {
          os = "_connection.getOutputStream()";
        }
        ow = "_writer";
      } else {
        logger.info("Unknown container: " + cc.getName());
        return;
      }
      // These imports let the generated snippets use short names such as ServletOutputStream,
      // PrintWriter and RebelOutputStream; the replace call produces the package name
      // javax.servlet.
      cp.importPackage("java.io");
      cp.importPackage("javax+servlet".replace('+', '.'));
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.zeroturnaround.javarebel.integration.util");
      cp.importPackage("org.zeroturnaround.javarebel.integration.http");
      // Starts as null, so every hook below leaves the container's behaviour unchanged until
      // addRebelWrapper is called.
      cc.addField(CtField.make("private " + HttpServletResponseWrapper.class.getName() + " __rebelWrapper = null;", cc));
      try {
        cc.addMethod(CtMethod.make("public void addRebelWrapper("+HttpServletResponseWrapper.class.getName()+" wrapper) {" +
            "  __rebelWrapper = wrapper;" +
            "  java.io.OutputStream __out = " + os + ";" +
            "  if (__out != null && __out instanceof RebelOutputStream) {" +
            "    if (wrapper==null) { ((RebelOutputStream) __out).setInjectionManager(null); } " +
            "    else { ((RebelOutputStream) __out).setInjectionManager(wrapper.getInjectionManager()); } " +
            "  }" +
            "  java.io.Writer __writer = " + ow + ";" +
            "  if (__writer != null && __writer instanceof RebelWriter) {" +
            "    if (wrapper==null) { ((RebelWriter) __writer).setInjectionManager(null); } " +
            "    else { ((RebelWriter) __writer).setInjectionManager(wrapper.getInjectionManager()); } " +
            "  }" +
            "}", cc));
      } catch (Exception e2) {
        // Falls back to a setter that only stores the wrapper, so addRebelWrapper still exists
        // even when the stream and writer code fails to compile for this class.
        logger.error("Error patching HttpServletResponse exception", e2);
        cc.addMethod(CtMethod.make("public void addRebelWrapper("+HttpServletResponseWrapper.class.getName()+" wrapper) {" +
            "  __rebelWrapper = wrapper;" +
            "}", cc));
      }
      // Added only after addRebelWrapper is in place in one of its two forms.
      cc.addInterface(cp.get(RebelHttpServletResponse.class.getName()));

      CtMethod getOutputStream = cc.getDeclaredMethod("getOutputStream", cp.get(new String[]{}));
      // $_ holds getOutputStream's return value, so the caller receives whatever stream the
      // wrapper returns in place of the container's stream.
      String code = "if (__rebelWrapper != null) {  $_ = (ServletOutputStream)__rebelWrapper.getOutputStream($_);}";
      getOutputStream.insertAfter(code);
      
      CtMethod getWriter = cc.getDeclaredMethod("getWriter", cp.get(new String[]{}));
      code = "if (__rebelWrapper != null) {  $_ = (PrintWriter)__rebelWrapper.getWriter($_);}";
      getWriter.insertAfter(code);
      //setHeader(String name, String value)
      CtMethod setHeader = cc.getDeclaredMethod("setHeader", cp.get(new String[] {"java.lang.String", "java.lang.String"}));
      // Runs before the original body, so the container stores the value returned by
      // interceptHeader rather than the caller's value.
      setHeader.insertBefore(" if (__rebelWrapper != null) {" +
          "   $2 = __rebelWrapper.interceptHeader($1, $2);" +
          " } ");
      //addHeader(java.lang.String name, java.lang.String value)
      CtMethod addHeader = cc.getDeclaredMethod("addHeader", cp.get(new String[] {"java.lang.String", "java.lang.String"}));
      addHeader.insertBefore( " if (__rebelWrapper != null) {" +
          "   $2 = __rebelWrapper.interceptHeader($1, $2);" +
          " } ");
      
      CtMethod setContentLength = cc.getDeclaredMethod("setContentLength", cp.get(new String[] {"int"}));
      // The int is widened to long for the wrapper. A null result returns early and the original
      // setter never runs; otherwise the result is narrowed back with intValue, so a result of
      // 5000 sets 5000.
      setContentLength.insertBefore("if (__rebelWrapper != null) {" +
          "  Long result = __rebelWrapper.setContentLength((long)$1);" +
          "  if (result != null) {" +
          "    $1 = result.intValue();" +
          "  } else {" +
          "    return;" +
          "  }" +
          "}"); 
      
      // Only some classes declare these long variants, so a NotFoundException simply leaves that
      // hook out.
      try {
        CtMethod setContentLengthLong = cc.getDeclaredMethod("setContentLengthLong", cp.get(new String[] {"long"}));
          setContentLengthLong.insertBefore("if (__rebelWrapper != null) {" +
            "  Long result = __rebelWrapper.setContentLength((long)$1);" +
            "  if (result != null) {" +
            "    $1 = result.longValue();" +
            "  } else {" +
            "    return;" +
            "  }" +
            "}"); 
      } catch (NotFoundException e1) {}
            
      try {
        CtMethod setLongContentLength = cc.getDeclaredMethod("setLongContentLength", cp.get(new String[] {"long"}));
        setLongContentLength.insertBefore("if (__rebelWrapper != null) {" +
            "  Long result = __rebelWrapper.setContentLength($1);" +
            "  if (result != null) {" +
            "    $1 = result.longValue();" +
            "  } else {" +
            "    return;" +
            "  }" +
            "}");
      } catch (NotFoundException e1) {}
    }
  }

  /**
   * Matches the exact class name, so a subclass of this class does not match.
   */
  private boolean isWas(CtClass cc) {
    return cc.getName().equals("com.ibm.ws.webcontainer.srt.SRTServletResponse");
  }

  private boolean isCatalina(CtClass cc) {
    return cc.getName().equals("org.apache.catalina.connector.Response")
        || cc.getName().equals("org.apache.coyote.tomcat5.CoyoteResponse");
  }
  
  private boolean isWeblogic(CtClass cc) {
    return cc.getName().equals("weblogic.servlet.internal.ServletResponseImpl");
  }
  
  private boolean isJetty(CtClass cc) {
    return cc.getName().equals("org.eclipse.jetty.server.Response");
  }

}
