package com.talnolio.javarebel.live;

import com.talnolio.javarebel.ExplodedWarSource;
import com.talnolio.javarebel.JarResource;
import com.talnolio.javarebel.DirectoryResource;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.WarResourceSource;
import com.talnolio.javarebel.WarSource;

import java.io.File;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Creates content source of different types.
 */
public class SourceFactory {
  /**
   * Creates a source based on it's type.
   *
   * origin File to use (JAR, exploded JAR, WAR, exploded WAR).
   * war It's a WAR file
   */
  public static ResourceLookup createSource(File origin, boolean war) {
    ResourceLookup source;
    // The test is made at call time, and a non-existent path is not a directory, so it gets an
    // archive-based source.
    boolean directory = origin.isDirectory();

    // There are four combinations: WAR directory gives ExplodedWarSource, WAR archive gives
    // WarSource, other directory gives DirectoryResource, and other archive gives JarResource.
    if (war) {
      source = directory ? new ExplodedWarSource(origin) : new WarSource(origin);
    } else {
      source = directory ? new DirectoryResource(origin) : new JarResource(origin);
    }
    return source;
  }

  /** Creates a WAR source depending on file type: ExplodedWarSource for directories, WarSource for archives. */
  public static WarResourceSource createFileSource(File jar) {
    // Same choice as the WAR branch of createSource, but typed as WarResourceSource for callers
    // that need that interface.
    WarResourceSource source;
    if (jar.isDirectory()) {
      source = new ExplodedWarSource(jar);
    } else {
      source = new WarSource(jar);
    }
    return source;
  }

  /** Creates a resource source depending on file type: DirectoryResource for directories, JarResource for archives. */
  public static ResourceSource createResourceSource(File jar) {
    ResourceSource source;
    if (jar.isDirectory()) {
      source = new DirectoryResource(jar);
    } else {
      source = new JarResource(jar);
    }
    return source;
  }

  public static ResourceLookup createPlainSource(File origin) {
    // The cast gives the conditional a common ResourceLookup type, since the two branches are
    // different classes.
    return origin.isDirectory() ? (ResourceLookup)new DirectoryResource(origin) : new JarResource(origin);
  }
}
