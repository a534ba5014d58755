package com.talnolio.javarebel.internalsdk;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Servlet context source integration interface.
 *
 * @see org.zeroturnaround.javarebel.RebelServletContext
 */
public interface ServletSourceIntegration {

  /**
   * Null when the context has no real path or it is not a directory.
   */
  File findRoot(RebelServletContext ctx);

  AppSource newSource(RebelServletContext ctx);
}
