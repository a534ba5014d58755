/*
 * Creates live directory and WAR sources and keeps the class-loader and servlet-context registries
 * in step with them. Class-loader sources are attached, replaced, looked up or detached by a
 * string id, while web application sources are registered by context path. Two feature switches
 * are read from RebelEnvironment, one of them inverted.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.RebelEnvironment;
import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.javarebel.DirectorySource2;
import com.talnolio.javarebel.ArchiveResourceSource;
import com.talnolio.javarebel.PathNormalizingSource;
import com.talnolio.javarebel.VirtualSource2;
import com.talnolio.javarebel.LiveWarDirSource;

import java.io.File;
import java.io.PrintWriter;

public class LiveSourceIntegrationImpl implements LiveSourceIntegration {
  public boolean areWebLibrariesEnabled() {
    // Inverted: web libraries count as enabled unless the environment says to ignore WEB-INF/lib.
    return !RebelEnvironment.isIgnoreWebInfLib();
  }

  public boolean isDirCacheEnabled() {
    return RebelEnvironment.isResourceCache();
  }

  public LiveDirSource newDirSource(File dir) {
    return new DirectorySource2(dir);
  }

  public LiveWarSource newWarDirSource(File file) {
    return new LiveWarDirSource(file);
  }

  public void dumpClassLoaderSource(String id, PrintWriter pw) {
    // Whatever the registry returns is printed as given after the label; a null result appears as
    // the text null.
    ArchiveResourceSource source = findClassLoaderSource(id);
    pw.print("Class Resource Source: ");
    pw.println(source);
  }

  private ArchiveResourceSource findClassLoaderSource(String id) {
    return ClassLoaderRegistry.getSource(id);
  }

  public void updateClassLoaderSource(String id, LiveSource source) {
    // The cast requires an ArchiveResourceSource; any other LiveSource fails here with
    // ClassCastException.
    ClassLoaderRegistry.attachSource(id, (ArchiveResourceSource) source);
  }

  public void removeClassLoaderSource(String id) {
    // Only the id is needed to detach; the source object itself is not passed.
    ClassLoaderRegistry.detachSource(id);
  }

  public void updateServletContextSource(String contextPath, LiveWarSource source) {
    // The source must be a VirtualSource2, or the cast fails; it is wrapped in
    // PathNormalizingSource before being registered under the context path.
    ServletContextRegistry.attachApplication(contextPath, new PathNormalizingSource((VirtualSource2) source));
  }
}
