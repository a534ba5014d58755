/*
 * Holds one Live Rebel application: an id, a type (JAR, WAR or EAR), a working directory with the
 * active files, and a map of version to source. Construction registers the first source and,
 * unless a directory is supplied, extracts that source into a fresh temp directory. switchVersion
 * later syncs another registered source into the same directory. Version state is guarded by the
 * instance monitor, while id, type, directory and excludes are fixed at construction.
 */
package com.talnolio.javarebel.live;

import com.talnolio.javarebel.DirectoryResource;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.TempFileFactory;
import com.talnolio.javarebel.TimestampUpdater;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Contains information about a deploy directory and content source.
 * 
 * <p>LiveApplication is deployed from a WAR, JAR file or EAR file.</p>
 */
public class LiveApplication {
  private final String id;
  private final String type;
  private final File directory;
  private final ResourceLookup resources;
  private final Set excludes;
  private String version;
  /**
   * Version to ResourceLookup, kept in first-registration order. Re-adding an existing version
   * replaces its source but keeps its position.
   */
  private Map sources = new LinkedHashMap();

  public LiveApplication(String id, String type, String version, ResourceLookup source) {
    this(id, type, version, source, null, null);
  }

  public LiveApplication(String id, String type, String version, ResourceLookup source, File directory, String[] excludes) {
    if (id == null) {
      throw new IllegalArgumentException("Id is required");
    }

    if (!("JAR".equals(type) || "WAR".equals(type) || "EAR".equals(type))) {
      throw new IllegalArgumentException("Unknown type '" + type + "'");
    }

    this.id = id;
    this.type = type;
    this.version = version;
    if (excludes == null) {
      this.excludes = Collections.EMPTY_SET;
    } else {
      // Duplicate names collapse and the set cannot change later, so isExcluded reads it without
      // locking.
      this.excludes = Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(excludes)));
    }

    // Registers the initial source before any extraction, so getSource(version) can find it right
    // after construction.
    addSource(version, source);

    if (directory == null) {
      // With no supplied directory, the initial source is copied into a new temp directory.
      // EarDeployer passes its own prepared directory instead.
      directory = prepareWorkingDir(id, version, source);
    }
    this.directory = directory;

    // This view is over the working directory, not over any version's source.
    this.resources = new DirectoryResource(directory);
    RebelLogger.echo("LiveRebel: Found "+type+" '"+id+"' ("+version+")");
  }

  /** Returns an application Id. */
  public String getId() {
    return id;
  }

  /** Returns if it's a WAR. */
  public boolean isWar() {
    return "WAR".equals(type);
  }

  /** Returns a read-only ResourceLookup. */
  public ResourceLookup getResources() {
    return resources;
  }

  public File getDirectory() {
    return directory;
  }

  public boolean isExcluded(String module) {
    return excludes.contains(module);
  }

  public synchronized String getVersion() {
    return version;
  }

  public synchronized ResourceLookup getSource(String version) {
    return (ResourceLookup) sources.get(version);
  }

  public String[] getVersions() {
    // Copies the keys under the lock and builds the array outside it.
    Set versions = getVersionKeys();
    return (String[]) versions.toArray(new String[versions.size()]);
  }

  private synchronized Set getVersionKeys() {
    return new LinkedHashSet(sources.keySet());
  }

  /** Adds or overrides a given version of the application. */
  public synchronized void addSource(String version, ResourceLookup source) {
    // put returns the replaced source, which is null the first time a version is added and
    // otherwise is logged as overridden.
    ResourceLookup prevSource = (ResourceLookup) sources.put(version, source);
    if (RebelLogger.isEnabled()) {
      if (prevSource == null) {
        RebelLogger.log("Registered application '" + id + "' version '" + version + "' with source '" + source + "'.");
      } else {
        RebelLogger.log("Overrided application '" + id + "' version '" + version + "' source '" + prevSource + "' with '" + source + "'.");
      }
    }
  }

  /** Switches the application to the given version (already preloaded). */
  public synchronized void switchVersion(String newVersion) {
    // Reentrant on the same monitor. An unregistered version is rejected before any file changes.
    ResourceLookup newSource = getSource(newVersion);
    if (newSource == null) {
      throw new IllegalArgumentException("Unknown application '" + id + "' version '" + newVersion + "'.");
    }

    if (RebelLogger.isEnabled()) {
      if (version.equals(newVersion)) {
        RebelLogger.log("Reactivating application '" + id + "' version '" + newVersion + "'.");
      } else {
        RebelLogger.log("Switching application '" + id + "' version from '" + version + "' to '" + newVersion + "'.");
      }
    }

    // Entry set before syncing, compared afterwards with the new source's entries to decide which
    // timestamps to update.
    Set stateBefore = resources.getAllEntries();

    // Copy resources updating only changed ones
    ResourceCopier.syncResources(newSource, directory, false, resources);
    // Update timestamps of changed resources
    TimestampUpdater.updateTimestamps(directory, stateBefore, newSource.getAllEntries());

    // Set last, so if syncing or timestamp updates throw, the previous version stays current.
    version = newVersion;
  }

  /** Resolves a working directory, extracts a source into it and returns the directory with application files. */
  public static File prepareWorkingDir(String displayName, String version, ResourceLookup source) {
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Preparing working directory for application '" + displayName + "'.");
    }

    // Each call creates a new temp directory. Nothing here removes it.
    File dir = TempFileFactory.createTempDir();

    try {
      // Extract the application contents to a working directory.
      TimestampUpdater.extract(source, dir);
    } catch (RuntimeException e) {
      // Wraps extraction failures with the application name and version, keeping the cause.
      throw new RuntimeException("Could not extract resources of application '" + displayName + "' initial version '" + version + "'.", e);
    }

    return dir;
  }

}
