package org.zeroturnaround.javarebel.integration.jasper.resource;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Added to org.apache.jasper.JspCompilationContext by JspCompilationContextCBP.
 */
public interface JspCompilationContextExtra {

  RebelServletContext __getServletContext();

  Object __getRuntimeContext();

  Object __getCompiler();

  /**
   * Switches the JSP to its real file when one exists and back; true when the served location
   * changed.
   */
  boolean __redefineJspLocation();
}
