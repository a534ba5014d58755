package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Keeps the JarFile open for lookups until close; the file entry names are indexed up front.
 */
public class JarFileResourceSource implements Closeable, ResourceSource {

  final JarFile jarFile;
  final URL jarUrl;

  private final Set<String> entryNames;

  public static JarFileResourceSource open(File jarFile, DependencyCollector dependency) {
    // A missing file fails at once; open failures go through ClassPathUtil.logAndRethrow.
    if (!jarFile.exists()) {
      throw new IllegalArgumentException("Plugin file '" + jarFile + "' does not exist");
    }
    try {
      JarFile f = openWithRetry(jarFile);
      // For /p/a.jar this gives "jar:file:/p/a.jar!/".
      URL jarUrl = new URL("jar", "", -1, jarFile.toURI() + "!/");
      return new JarFileResourceSource(f, jarUrl, dependency);
    } catch (IOException e) {
      throw ClassPathUtil.logAndRethrow(e);
    }
  }

  /**
   * Opens a JarFile with retry logic for handling file locks on Windows.
   *
   * @param jarFile  The file to open
   * @return The opened JarFile
   * @throws IOException If the file cannot be opened after all retries
   */
  private static JarFile openWithRetry(File jarFile) throws IOException {
    final int maxRetries = 5;
    final long baseDelayMs = 50;  // Start with 50ms, exponential backoff
    IOException lastException = null;
    
    // Five attempts in total; only failures whose message matches the lock texts are retried, and
    // all others are thrown at once.
    for (int i = 1; i <= maxRetries; i++) {
      try {
        return new JarFile(jarFile);
      } catch (IOException e) {
        lastException = e;
        String msg = e.getMessage();
        
        // Check if this is a Windows file lock error
        boolean isLockError = msg != null && (
          msg.contains("being used by another process") ||
          msg.contains("The process cannot access the file")
        );
        
        if (isLockError && i < maxRetries) {
          // Exponential backoff: 50ms, 100ms, 200ms, 400ms
          long delayMs = baseDelayMs * (1L << (i - 1));
          try {
            Thread.sleep(delayMs);
          } catch (InterruptedException ie) {
            // Restores the interrupt flag and stops retrying, keeping the lock failure as the
            // cause.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting to open JAR file: " + jarFile, e);
          }
          continue;
        }
        
        // If it's not a lock error or we've exhausted retries, throw the exception
        throw e;
      }
    }
    
    // All retries exhausted, throw the last exception
    throw lastException;
  }

  private JarFileResourceSource(JarFile jarFile, URL jarUrl, DependencyCollector dependency) {
    this.jarFile = jarFile;
    this.jarUrl = jarUrl;
    
    // Directories are left out, so only file entries can ever be returned.
    this.entryNames = new HashSet<String>(jarFile.size());
    for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
      JarEntry jarEntry = e.nextElement();
      if (!jarEntry.isDirectory()) {
        this.entryNames.add(jarEntry.getName());
      }
    }
    
    dependency.collectDependencies(entryNames);
  }

  /** @return Resource entry for specified JAR file entry name or null, if it doesn't exist. */
  public Resource getLocalResource(String entryName) {
    // stop runs in finally, so the timing also covers early null returns.
    StopWatch w = PerfTimer.start("pluginJar#getLocalResource");
    try {
      // we know if it exists without heavy calls
      if (entryName == null || !entryNames.contains(entryName)
        || (!NestedActivityGuard.isActive() && entryName.endsWith("META-INF/MANIFEST.MF"))) {
        return null;
      }
      // The entry can still be missing here; that case is treated as not found.
      JarEntry e = jarFile.getJarEntry(entryName);
      return (e == null) ? null : new JarEntryResource(this, e, entryName);
    } finally {
      w.stop();
    }
  }
  
  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  public void close() throws IOException {
    // Any Throwable from closing is ignored, so close never throws.
    try {
      jarFile.close();
    } catch (Throwable ignore) {
    }
  }
}
