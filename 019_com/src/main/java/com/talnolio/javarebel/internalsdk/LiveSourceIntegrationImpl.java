package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelEnvironment;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.javarebel.DirSource;
import com.talnolio.javarebel.ClassResourceSource2;
import com.talnolio.javarebel.PathNormalizingSource;
import com.talnolio.javarebel.ResourceSource3;
import com.talnolio.javarebel.LiveWarDirSource;

import java.io.File;
import java.io.PrintWriter;

public class LiveSourceIntegrationImpl implements LiveSourceIntegration {
  public boolean areWebLibrariesEnabled() {
    // Inverted: the environment flag says whether WEB-INF/lib is ignored, and this method says
    // whether it is used.
    return !RebelEnvironment.isIgnoreWebInfLib();
  }

  public boolean isDirCacheEnabled() {
    return RebelEnvironment.isResourceCache();
  }

  public LiveDirSource newDirSource(File dir) {
    return new DirSource(dir);
  }

  public LiveWarSource newWarDirSource(File file) {
    return new LiveWarDirSource(file);
  }

  /**
   * Prints whatever the registry holds for the id; if nothing is held, println writes "null".
   */
  public void dumpClassLoaderSource(String id, PrintWriter pw) {
    ClassResourceSource2 source = findClassLoaderSource(id);
    pw.print("Class Resource Source: ");
    pw.println(source);
  }

  private ClassResourceSource2 findClassLoaderSource(String id) {
    return ClassLoaderRegistry.getSource(id);
  }

  public void updateClassLoaderSource(String id, LiveSource source) {
    // The cast requires a ClassResourceSource2; any other LiveSource fails here with
    // ClassCastException.
    ClassLoaderRegistry.attachSource(id, (ClassResourceSource2) source);
  }

  public void removeClassLoaderSource(String id) {
    ClassLoaderRegistry.detachSource(id);
  }

  public void updateServletContextSource(String contextPath, LiveWarSource source) {
    // The source must be a ResourceSource3, or the cast fails; it is wrapped in
    // PathNormalizingSource before being registered under the context path.
    ServletContextRegistry.attachApplication(contextPath, new PathNormalizingSource((ResourceSource3) source));
  }
}
