/*
 * Treats a servlet context's content as an application source that has no file path. Unpacking
 * copies the context's files into a target root. Hashing has no file to read, so it copies the
 * content into a fresh temporary directory, finishes the unpack there, hashes that tree and then
 * deletes the copy.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.TempIntegrationFactory;

/**
 * Application source backed by a servlet context.
 */
class ServletContextSource implements RebelSource2 {

  private final ServletContextWrapper servletContext;

  public ServletContextSource(ServletContextWrapper sc) {
    this.servletContext = sc;
  }

  @Override
  public void unpackTo(File targetRoot) {
    AppSources.copyServletContext(servletContext, targetRoot);
  }

  @Override
  public String getPath() {
    // No file path exists for this source, so null is returned.
    return null;
  }

  @Override
  public String computeHash() {
    File tempForHashing = null;
    try {
      // The nanoTime suffix gives each hashing call its own temporary directory name.
      tempForHashing = TempIntegrationFactory.getInstance().getTempDir("temp" + Long.toString(System.nanoTime()));
      unpackTo(tempForHashing);
      AppSources.finishUnpack(tempForHashing);
      Map<String, String> hashBasis = RemotingCache.hashTree(tempForHashing, false);
      return AppSources.hashOf(hashBasis);
    } catch (IOException e) {
      AppSources.LOG.error("Computing hash for virtual source {} failed with {} . Returning null", servletContext, e);
      return null;
    } finally {

      // The temporary copy is removed on both success and failure.
      if (tempForHashing != null && tempForHashing.exists()) {
        RemotingCache.deleteQuietly(tempForHashing);
      }
    }
  }

  @Override
  public boolean exists() {
    // Always reported as present, since there is no file to check.
    return true;
  }

  @Override
  public String toString() {
    return "ServletContext";
  }
}
