/*
 * Wraps a ClassFileSource so it can serve as a ClassResourceSource. The wrapped source resolves a
 * class name to a File, which is handed back as a FileClassResource built from that file's URL,
 * while lookups of other resources yield null.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.javarebel.ClassFileSource;
import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * Simple adapter to create ClassResourceSource from ClassFileSource
 */
public class ClassFileSourceAdapter implements ClassResourceSource {

  private ClassFileSource cfs;

  public ClassFileSourceAdapter(ClassFileSource cfs) {
    this.cfs = cfs;
  }

  public ClassResource getClassResource(String name) {
    File f = cfs.getClassFile(name);
    if (f == null) {
      return null;
    }
    try {
      // A lookup miss is reported by the null above. A failure to turn the file into a URL becomes
      // an unchecked exception instead.
      return new FileClassResource(f.toURI().toURL());
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A ClassFileSource only knows class files, so it has no other resources.
   */
  public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {
    return null;
  }

  /**
   * Returns null, not an empty array, so callers must check for null.
   */
  public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {
    return null;
  }
}
