/*
 * Finds a servlet context's root directory on disk and wraps a context as an AppSource through
 * VirtualSourceAdapter.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ServletContextSource;
import com.talnolio.javarebel.ClassLoadingGuard;

import java.io.File;

import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletSourceIntegrationImpl implements ServletSourceIntegration {
  public File findRoot(RebelServletContext servletContext) {
    String rootPath;
    // The container call runs between enter and exit of ClassLoadingGuard; finally ensures exit
    // even if getRealPath throws.
    ClassLoadingGuard.enter();
    try {
      rootPath = servletContext.getRealPath("/");
    } finally {
      ClassLoadingGuard.exit();
    }
    // Null is returned when the container gives no real path or the path is not an existing
    // directory.
    if (rootPath != null) {
      File rootDir = new File(rootPath);
      if (rootDir.isDirectory()) {
        return rootDir;
      }
    }
    return null;
  }

  public AppSource newSource(RebelServletContext servletContext) {
    return new VirtualSourceAdapter(new ServletContextSource(servletContext));
  }
}
