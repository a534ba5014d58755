/*
 * Resolves class loader ids through the class loader registry and servlet contexts through the
 * servlet context registry, and reads an application id from the context's LiveRebel XML
 * descriptor.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderEntry;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.LiveRebelXmlLoader;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.RebelRuntime;
import com.talnolio.javarebel.RuntimeRegistry;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.PrintWriter;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * LiveRebel application integration implementation.
 */
public class LiveAppIntegrationImpl implements LiveAppIntegration {

  /**
   * Returns null when no registry entry matches the id, and callers treat that as no loader
   * attached.
   */
  private ClassLoader findClassLoader(String id) {
    ClassLoaderEntry entry = ClassLoaderRegistry.findEntry(id);
    return entry != null ? entry.getClassLoader() : null;
  }

  public boolean isSystemClassLoader(String id) {
    // An unknown id yields null here, and null never equals the system class loader, so an unknown
    // id reports false.
    return findClassLoader(id) == ClassLoader.getSystemClassLoader();
  }

  /**
   * Writes one of three results: a no-loader line; the loader's identity followed by a no-runtime
   * line; or the loader's identity followed by the runtime's own dump.
   */
  public void dumpClassLoader(String id, PrintWriter w) {

    ClassLoader cl = findClassLoader(id);
    if (cl == null) {
      w.println("No class loader attached.");
      return;
    }

    w.print("Class loader: ");
    w.println(RebelUtils.identityToString(cl));

    RebelRuntime ctx = RuntimeRegistry.findRuntime(cl);
    if (ctx == null) {
      w.println("No rebel runtime attached.");
      return;
    }

    ctx.dump(w);
  }

  /**
   * Any exception while loading the descriptor is swallowed, so a missing or unreadable descriptor
   * gives null, the same as a descriptor without an id.
   */
  public String findApplicationId(RebelServletContext ctx) {
    String applicationId = null;
    try {
      LiveRebelXml liveRebelXml = LiveRebelXmlLoader.load(ctx);
      if (liveRebelXml != null) {
        applicationId = liveRebelXml.getApplicationId();
      }
    } catch (Exception e) {
      // Ignore
    }
    return applicationId;
  }

  public RebelServletContext getServletContext(String path) {
    return ServletContextRegistry.getServletContext(path);
  }

  public List getServletContexts(String path) {
    return ServletContextRegistry.getServletContexts(path);
  }
}
