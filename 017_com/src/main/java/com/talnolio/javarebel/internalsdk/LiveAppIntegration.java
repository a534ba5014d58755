/*
 * Application lookups by class loader id or servlet context path: spotting the system loader,
 * dumping a loader's state, and resolving application ids and contexts.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.PrintWriter;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface LiveAppIntegration {
  boolean isSystemClassLoader(String id);
  void dumpClassLoader(String id, PrintWriter w);
  String findApplicationId(RebelServletContext ctx);
  RebelServletContext getServletContext(String path);
  List getServletContexts(String path);
}
