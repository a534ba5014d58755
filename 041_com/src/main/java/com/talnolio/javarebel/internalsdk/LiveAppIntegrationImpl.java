/*
 * Answers class-loader and servlet-context questions for LiveAppIntegration by delegating to
 * lookups keyed by string ids. isSystemClassLoader and dumpClassLoader share findClassLoader,
 * which turns an id into a loader or null. findApplicationId reads the id from the descriptor that
 * yn.a returns for a context.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.Bt;
import com.talnolio.javarebel.wK;
import com.talnolio.javarebel.wR;
import com.talnolio.javarebel.xH;
import com.talnolio.javarebel.ym;
import com.talnolio.javarebel.yn;
import com.talnolio.javarebel.yp;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.PrintWriter;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

public class LiveAppIntegrationImpl implements LiveAppIntegration {

  /**
   * Yields null when ym.a_4 has nothing for the id, so every caller must handle an unknown id.
   */
  private ClassLoader findClassLoader(String clId) {
    xH classSource = ym.a_4(clId);
    return classSource != null ? classSource.a_2() : null;
  }

  public boolean isSystemClassLoader(String clId) {
    ClassLoader classLoader = findClassLoader(clId);
    // Compares by identity, so only the system loader instance itself gives true.
    return classLoader == ClassLoader.getSystemClassLoader();
  }

  public void dumpClassLoader(String clId, PrintWriter out) {
    ClassLoader classLoader = findClassLoader(clId);
    if (classLoader == null) {
      out.println("No class loader attached.");
    } else {
      out.print("Class loader: ");
      out.println(Bt.identityToString(classLoader));
      // A loader without a runtime from wR.a still gets its identity line printed before the
      // placeholder.
      wK runtime = wR.a(classLoader);
      if (runtime == null) {
        out.println("No rebel runtime attached.");
      } else {
        runtime.a(out);
      }
    }
  }

  public String findApplicationId(RebelServletContext context) {
    String result = null;
    // Any exception while reading the descriptor is swallowed, so a broken descriptor and an
    // absent one both yield null.
    try {
      LiveRebelXml liveRebelXml = yn.a(context);
      if (liveRebelXml != null) {
        result = liveRebelXml.getApplicationId();
      }
    } catch (Exception ignored) {
    }
    return result;
  }

  public RebelServletContext getServletContext(String contextKey) {
    return yp.a(contextKey);
  }

  public List getServletContexts(String contextPath) {
    return yp.a_3(contextPath);
  }
}
