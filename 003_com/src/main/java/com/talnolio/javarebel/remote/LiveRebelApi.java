/*
 * Static operations over the applications held in ApplicationRegistry: listing applications and
 * their versions, uploading a version archive, downloading a version as archive bytes, activating
 * a version and reading a version's resources. Each public method validates its arguments, looks
 * up the LiveApplication by id and delegates to it. Most methods return null for an unknown
 * application, but the resource methods go through findVersionContent and throw instead. A
 * VersionInfo flagged as a working copy selects the application's current resources instead of a
 * stored version source, and it cannot be activated.
 */
package com.talnolio.javarebel.remote;

import com.talnolio.javarebel.ContentArchiver;
import com.talnolio.javarebel.FileUtils;
import com.talnolio.javarebel.ResourceEntry;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.TempFileFactory;
import com.talnolio.javarebel.TypeVersion;
import com.talnolio.javarebel.WarSource;
import com.talnolio.javarebel.live.ApplicationRegistrar;
import com.talnolio.javarebel.live.ApplicationRegistry;
import com.talnolio.javarebel.live.LiveApplication;
import com.talnolio.javarebel.live.ResourceInfo;
import com.talnolio.javarebel.live.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LiveRebelApi {

  public static String[] listApplications() {
    String[] appNames = ApplicationRegistry.getApplicationNames();
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Returning list of applications (" + Arrays.asList(appNames) + ").");
    }
    return appNames;
  }

  /**
   * Returns null rather than an empty array for an unknown application, so callers must tell that
   * case apart from an application with no versions.
   */
  public static VersionInfo[] listVersions(String applicationId) {
    if (applicationId == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    LiveApplication app = ApplicationRegistry.getApplication(applicationId);
    if (app == null) {
      return null;
    }
    String[] versionIds = app.getVersions();
    VersionInfo[] versions = toVersionInfos(applicationId, versionIds); 
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Returning list of application '" + applicationId + "' versions (" +
                      Arrays.asList(versionIds) + ").");
    }
    return versions;
  }

  /**
   * Builds the VersionInfo from whatever app.getVersion() returns, without checking it against the
   * stored versions.
   */
  public static VersionInfo getActiveVersion(String applicationId) {
    if (applicationId == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    LiveApplication app = ApplicationRegistry.getApplication(applicationId);
    if (app == null) {
      return null;
    }
    String versionId = app.getVersion();
    VersionInfo version = new VersionInfo(applicationId, versionId);
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Returning application '" + applicationId + "' active version (" + versionId + ").");
    }
    return version;
  }

  /**
   * The bytes are staged in a temporary file that ApplicationRegistrar reads; the file is deleted
   * when registerFile returns null or throws, and is otherwise left in place.
   */
  public static VersionInfo uploadVersion(byte[] archive) {
    if (archive == null) {
      throw new IllegalArgumentException("Archive content must be provided.");
    }
    if (RebelLogger.isEnabled()) RebelLogger.log("Processing new upload (" + archive.length + " bytes).");
    File temp = TempFileFactory.createTempFile();
    TypeVersion[] tvs = null;
    try {
      FileUtils.copyToFile(new ByteArrayInputStream(archive), temp);
      // tvs stays null if copying or registration throws, which is the condition the finally block
      // tests.
      tvs = ApplicationRegistrar.registerFile(temp);
    } finally {
      if (tvs == null) {
        temp.delete();
      }
    }
    if (tvs == null) {
      RebelLogger.log("LiveRebel: Nothing found from the upload received.");
      return null;
    }
    // Every registered type and version is echoed, but only the first is returned; an upload that
    // registers two applications hands back a VersionInfo for the first one only.
    for (int i = 0; i < tvs.length; i++) {
      TypeVersion tv = tvs[i];
      String appName = tv.getType().getName();
      String versionId = tv.getVersion();
      RebelLogger.echo("LiveRebel: Application '" + appName + "' version '" + versionId + "' upload received.");
    }
    TypeVersion tv = tvs[0];
    String appName = tv.getType().getName();
    String versionId = tv.getVersion();
    return new VersionInfo(appName, versionId);
  }

  public static byte[] downloadVersion(VersionInfo version) {
    if (version == null) {
      throw new IllegalArgumentException("Application version must be provided.");
    }
    String applicationId = version.getApplicationId();
    String versionId = version.getVersionId();
    LiveApplication app = ApplicationRegistry.getApplication(applicationId);
    if (app == null) {
      return null;
    }
    ResourceLookup source = app.getSource(versionId);
    if (source == null) {
      return null;
    }
    File source2Archive = null;
    boolean needsDeleting = false;
    // A WarSource already has a file on disk, which is read and left in place; any other source is
    // packed by ContentArchiver into a new file, which is deleted once its bytes are read.
    if (source instanceof WarSource) {
      source2Archive = ((WarSource) source).getWarFile();
    } else {
      source2Archive = ContentArchiver.archive(source);
      needsDeleting = true;
    }
    byte[] archiveContent = FileUtils.readFileBytes(source2Archive);
    if (needsDeleting) {
      source2Archive.delete();
    }
    RebelLogger.echo("LiveRebel: Sending application '" + applicationId + "' version '" + versionId + "' archive.");
    return archiveContent;
  }

  public static void activateVersion(VersionInfo version) {
    if (version == null) {
      throw new IllegalArgumentException("Application version must be provided.");
    }
    // This check comes before the lookup, so a working copy is rejected even when the application
    // is unknown.
    if (version.isWokringCopy()) {
      throw new IllegalArgumentException("Cannot activate a working copy of application.");
    }
    String applicationId = version.getApplicationId();
    String versionId = version.getVersionId();
    LiveApplication app = ApplicationRegistry.getApplication(applicationId);
    // An unknown application returns silently, so the echo below always follows a switchVersion
    // call.
    if (app == null) {
      return;
    }
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Activating application '" + applicationId + "' version '" + versionId + "'...");
    }
    app.switchVersion(versionId);
    RebelLogger.echo("LiveRebel: Application '" + applicationId + "' version '" + versionId + "' activated.");
  }

  public static byte[] getResource(VersionInfo version, String resourcePath) {
    if (version == null) {
      throw new IllegalArgumentException("Application version must be provided.");
    }
    if (resourcePath == null) {
      throw new IllegalArgumentException("Resource path must be provided.");
    }
    ResourceLookup source = findVersionContent(version);
    byte[] result = null;
    // A path with no entry yields null rather than an exception.
    ResourceEntry entry = source.findEntry(resourcePath);
    if (entry != null) {
      result = entry.getBytes();
    }
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Returning resource '" + resourcePath + "' for applicatios '" +
                      version.getApplicationId() + "'.");
    }
    return result;
  }

  public static ResourceInfo[] getAllResources(VersionInfo version) {
    if (version == null) {
      throw new IllegalArgumentException("Application version must be provided.");
    }
    ResourceLookup source = LiveRebelApi.findVersionContent(version);
    // Entries keep the iteration order of the source's getAllEntries.
    List resources = LiveRebelApi.toResourceInfos(source);
    ResourceInfo[] result = (ResourceInfo[]) resources.toArray(new ResourceInfo[resources.size()]);
    if (RebelLogger.isEnabled()) {
      RebelLogger.log("LiveRebel: Returning the list of resources (" + resources.size() + " entries) " +
                      "for application '" + version.getApplicationId() + "'.");
    }
    return result;
  }

  /**
   * Throws for an unknown application, unlike the public lookups that return null; versionId is
   * ignored for a working copy.
   */
  private static ResourceLookup findVersionContent(VersionInfo version) {
    String applicationId = version.getApplicationId();
    String versionId = version.getVersionId();
    LiveApplication app = ApplicationRegistry.getApplication(applicationId);
    if (app == null) {
      throw new IllegalArgumentException("Unknown application '" + applicationId + "'.");
    }
    ResourceLookup source = null;
    if (version.isWokringCopy()) {
      source = app.getResources();
    } else {
      source = app.getSource(versionId);
    }    
    return source;
  }

  /**
   * Keeps the order of versionIds, and an empty array gives an empty result.
   */
  private static VersionInfo[] toVersionInfos(String applicationId, String[] versionIds) {
    List vis = new ArrayList();
    for (int i = 0; i < versionIds.length; i++) {
      String versionId = versionIds[i];
      VersionInfo vi = new VersionInfo(applicationId, versionId);
      vis.add(vi);
    }
    return (VersionInfo[]) vis.toArray(new VersionInfo[vis.size()]);
  }

  /**
   * The time, size and hash of each resource come from its ResourceEntry, which is looked up by
   * the same path that getAllEntries listed.
   */
  private static List toResourceInfos(ResourceLookup resources) {
    List resourceInfos = new ArrayList();
    for (Iterator it = resources.getAllEntries().iterator(); it.hasNext();) {
      String path = (String) it.next();
      ResourceEntry r = resources.findEntry(path);
      long modified = r.lastModified();
      long size = r.getSize();
      String hash = r.getHash();
      ResourceInfo ri = new ResourceInfo(path, modified, size, hash);
      resourceInfos.add(ri);
    }
    return resourceInfos;
  }

}
