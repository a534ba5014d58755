package com.talnolio.javarebel.live;

import com.talnolio.javarebel.ApplicationId;
import com.talnolio.javarebel.ResourceRegistry;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.javarebel.WarResourceAdapter;
import com.talnolio.javarebel.WarResourceSource;

import java.io.File;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Registers resource sources for applications.
 */
public class ResourceRegistrar {
  /**
   * For a WAR, the source is also attached to servlet contexts. For a JAR, it is only registered.
   */
  public static void addResources(ApplicationId id, File source, boolean war) {
    if (war) {
      addExplodedResources(id, source);
    } else {
      addSourceResources(id, source);
    }
  }

  /** Registers a source for JAR resources, packed or exploded. */
  public static void addSourceResources(ApplicationId id, File directoryOrJar) {
    // Existence is checked up front so a bad path fails with IllegalArgumentException before any
    // source is created.
    if (!directoryOrJar.exists()) {
      throw new IllegalArgumentException("File or directory '" + directoryOrJar + "' not found");
    }

    addSource(id, SourceFactory.createResourceSource(directoryOrJar));
  }

  /** Registers a source for WAR application resources and attaches it for servlet contexts. */
  public static void addExplodedResources(ApplicationId id, File directoryOrJar) {
    if (!directoryOrJar.exists()) {
      throw new IllegalArgumentException("File or directory '" + directoryOrJar + "' not found");
    }

    // A directory gives an exploded WAR source and a file gives an archive source.
    addSourceAndWatch(id, SourceFactory.createFileSource(directoryOrJar));
  }

  /** Adds a new source (either a directory or a JAR). */
  private static void addSource(ApplicationId id, ResourceSource resources) {
    ResourceRegistry.register(id, resources);
  }

  /** Adds WAR resources and attaches them for servlet contexts. */
  private static void addSourceAndWatch(ApplicationId id, WarResourceSource resources) {
    // Store WAR application resources
    ResourceRegistry.register(id, resources);

    // Attached after registering, under the same id, so servlet contexts and the registry share
    // one source.
    ServletContextRegistry.attachSource(id, new WarResourceAdapter(resources));
  }
}
