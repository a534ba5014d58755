/*
 * Identifies a server from its home directory. resolve stores a new ClasspathEntry for that
 * directory before any rule runs, then tries the subclass's rule providers in order and returns
 * the first non-null ServerInfo. If none matches, it returns resolveFallback's result. The reader
 * field is shared state that each call to resolve replaces.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;

public abstract class ServerDetector {
  protected abstract Collection<ServerInfoSupplier> getRuleProviders();
  protected abstract ServerInfo resolveFallback(ClasspathEntry entry);
  
  private volatile ClasspathEntry reader;

  protected void setReader(ClasspathEntry reader) {
    this.reader = reader;
  }
  
  protected ClasspathEntry getReader() {
    return reader;
  }
  
  public ServerInfo resolve(File homeDirectory) {
    setReader(new ClasspathEntry(homeDirectory));
    
    for (ServerInfoSupplier provider : getRuleProviders()) {
      // VersionReadException means the rule did not match, so the loop moves on; SecurityException
      // is rethrown as is, and any other failure stops detection wrapped in a RuntimeException.
      try {
        ServerInfo si = provider.resolve();
        if (si != null) {
          return si;
        }
      } catch (VersionReadException e) {
        // ignore, try the next rule
      } catch (Throwable t) {
        if (t instanceof SecurityException) {
          throw (SecurityException) t;
        }
        throw new RuntimeException("Unexpected exception detected during rule set processing", t);
      }
    }
    
    // Any failure in the fallback, Errors included, gives null.
    try {
      return resolveFallback(reader);
    } catch (Throwable t) {
      return null;
    }
  }
}
