/*
 * Builds, saves and reloads a map from each resource path to its VersionListingResource for one
 * application version. A listing can come from a JSON object, from the entries of a zip archive,
 * from a directory tree on disk, or from a properties file written by save. createFrom takes the
 * application and version ids from a LiveRebelXml and then reads either a directory or an archive,
 * depending on what the File is. In the properties form each key is a path and each value is DIR
 * for a directory, the CRC as decimal text, or an empty string when the CRC is null.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.javarebel.cA;
import com.talnolio.javarebel.cB;
import com.talnolio.javarebel.cE;
import com.talnolio.javarebel.cK;
import com.talnolio.javarebel.cz;
import com.talnolio.liverebel.util.LiveApplicationUtil;
import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.zeroturnaround.zip.ZipInfoCallback;
import org.zeroturnaround.zip.ZipUtil;

public class VersionListing {

  /**
   * Written by save and recognised by load in place of a CRC, so a directory can be told apart
   * from a file on reload.
   */
  public static final String LISTING_DIRECTORY = "DIR";
  /**
   * Stored for a file whose CRC is null; load maps it back to a null CRC instead of parsing it.
   */
  private static final String EMPTY_STRING = "";

  private String applicationId;
  private String versionId;
  /**
   * Keyed by each resource's own path, so a later resource with the same path replaces the earlier
   * one; package-visible so the static builders fill it in place.
   */
  Map<String, VersionListingResource> resources = new HashMap<String, VersionListingResource>();

  public VersionListing() {
  }

  /**
   * The keys of the resources object are ignored and each resource is re-keyed by its own path
   * field; a missing resources object leaves the map empty.
   */
  public VersionListing(JSONObject jsonListing) {
    this.setApplicationId((String)jsonListing.get("applicationId"));
    this.setVersionId((String)jsonListing.get("versionId"));
    JSONObject jsonResources = (JSONObject)jsonListing.get("resources");
    if(jsonResources!=null)
    for (Iterator iterator = jsonResources.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      VersionListingResource resource = new VersionListingResource((JSONObject)entry.getValue());
      resources.put(resource.getPath(), resource);
    }
  }

  public VersionListing(String applicationId, String versionId) {
    super();
    this.applicationId = applicationId;
    this.versionId = versionId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public Map<String, VersionListingResource> getResources() {
    return resources;
  }

  public String getVersionId() {
    return versionId;
  }

  /**
   * Example: a directory a/ is stored as a/=DIR, a file with CRC 123 as 123, and a file with a
   * null CRC as an empty value, which is exactly what load expects back.
   */
  public void save(File output) throws IOException {
    Properties props = new Properties();

    for (VersionListingResource resource : resources.values()) {
      final String value;
      value = resource.isDirectory() ? LISTING_DIRECTORY

          : (resource.getCrc() != null ? resource.getCrc().toString() : EMPTY_STRING);

      props.put(resource.getPath(), value);
    }

    BufferedOutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(output));
      // A null comment makes Properties.store write no comment text, only its date line.
      props.store(os, null);
    }
    finally {
      cB.a(os);
    }
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public void setResources(Map<String, VersionListingResource> resources) {
    this.resources = resources;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  @Override
  public String toString() {
    return "VersionListing { applicationId: " + applicationId + ", versionId: " + versionId + ", resources: " + resources + "}";
  }

  /**
   * Throws IllegalArgumentException instead of returning an empty listing, because the application
   * and version ids can only come from liverebel.xml.
   */
  public static VersionListing createFrom(File archive) throws ZipException, IOException {
    LiveRebelXml liveRebelXml = LiveApplicationUtil.findLiveRebelXml(archive);
    if (liveRebelXml == null) {
      throw new IllegalArgumentException("liverebel.xml is not found in given archive " + archive);
    }

    return createFrom(liveRebelXml, archive);
  }

  public static VersionListing createFrom(LiveRebelXml liveRebelXml, File archive) throws IOException {
    if (archive.isDirectory()) {
      return createFromDirectory(liveRebelXml, archive);
    } else {
      return createFromArchive(liveRebelXml, archive);
    }
  }

  /**
   * Paths are zip entry names as they stand, so directory paths keep their trailing slash; a
   * file's CRC comes from ZipEntry.getCrc, which gives -1 when the archive does not record one.
   */
  public static VersionListing createFromArchive(LiveRebelXml liveRebelXml, File archive) throws IOException {
    final VersionListing listing = new VersionListing(liveRebelXml.getApplicationId(), liveRebelXml.getVersionId());

    // The anonymous callback writes into listing.resources directly, which is why listing must be
    // final.
    ZipUtil.iterate(
            archive,
            new ZipInfoCallback() {
              @Override
              public void process(ZipEntry entry) throws IOException {
                final VersionListingResource resource;
                if (entry.isDirectory()) {
                  resource = new VersionListingResource(entry.getName());
                } else {
                  resource = new VersionListingResource(entry.getName(), entry.getCrc());
                }

                listing.resources.put(resource.getPath(), resource);
              }
            });
    return listing;
  }

  public static VersionListing createFromDirectory(File applicationRootDirectory) throws IOException {
    LiveRebelXml liveRebelXml = LiveApplicationUtil.findLiveRebelXml(applicationRootDirectory);
    if (liveRebelXml == null) {
      throw new IllegalArgumentException("liverebel.xml is not found in given directory " + applicationRootDirectory);
    }

    return createFrom(liveRebelXml, applicationRootDirectory);
  }

  /**
   * Directories are collected first, recursively, and then each File from the cz iterator is
   * recorded with its root-relative path and the value from cz.a_11 as its CRC.
   */
  public static VersionListing createFromDirectory(LiveRebelXml liveRebelXml, File applicationRootDirectory) throws IOException {
    final VersionListing listing = new VersionListing(liveRebelXml.getApplicationId(), liveRebelXml.getVersionId());
    // Each child's absolute path is cut down to a relative one by removing this prefix.
    final String applicationRootPath = applicationRootDirectory.getAbsolutePath();

    collectDirectories(listing, applicationRootDirectory, applicationRootPath);

    for (Iterator iterator = cz.a_3(applicationRootDirectory, cK.b, cK.b); iterator.hasNext();) {
      File resourceFile = (File) iterator.next();
      String resourceFileRelativePath = stripRootPathAndConvertSeparators(resourceFile.getAbsolutePath(), applicationRootPath);

      VersionListingResource resource = new VersionListingResource(resourceFileRelativePath, cz.a_11(resourceFile));
      listing.resources.put(resource.getPath(), resource);
    }

    return listing;
  }

    /**
     * Loads a VersionListing from a property file
     * @param file input File
     * @param applicationId id for the application
     * @param versionId id for the version
     * @return the loaded listing
     * @throws IOException if File is not found
     */
  public static VersionListing load(File file, String applicationId, String versionId) throws IOException {
    VersionListing listing = new VersionListing();
    listing.setApplicationId(applicationId);
    listing.setVersionId(versionId);

    BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
    Properties props = new Properties();
    try {
      props.load(is);
    } finally {
      cB.a(is);
    }

    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      VersionListingResource resource = new VersionListingResource();
      resource.setPath((String) entry.getKey());
      // Any value other than DIR is read as a decimal CRC, or as a null CRC when empty; a
      // non-numeric value makes Long.valueOf throw NumberFormatException.
      if (LISTING_DIRECTORY.equals(entry.getValue())) {
        resource.setDirectory(true);
        resource.setCrc(null);
      } else {
        resource.setDirectory(false);
        resource.setCrc(EMPTY_STRING.equals(entry.getValue()) ? null : Long.valueOf((String) entry.getValue()));
      }
      listing.resources.put(resource.getPath(), resource);
    }

    return listing;
  }

    /**
     * Collects VersionListingResources of the directories below the given directory into a VersionListing.
     *
     * @param listing             VersionListing to collect to
     * @param applicationRootDirectory directory for the current level of collecting
     * @param applicationRootPath path of the root directory
     *
     */
  protected static void collectDirectories(final VersionListing listing, File applicationRootDirectory, final String applicationRootPath) {
    // Recurses depth-first into every name the cE.b filter accepts, using the same root path at
    // every level so that all paths stay relative to the top directory.
    for (String directoryName : applicationRootDirectory.list(cE.b)) {
      File directory = new File(applicationRootDirectory, directoryName);

      // The trailing slash matches the way zip directory entries are named, so a directory read
      // from disk and the same directory read from an archive get the same key; e.g.
      // /app/WEB-INF/lib under root /app becomes WEB-INF/lib/.
      String directoryRelativePath = stripRootPathAndConvertSeparators(directory.getAbsolutePath(), applicationRootPath) + "/";
      VersionListingResource resource = new VersionListingResource(directoryRelativePath);
      listing.resources.put(resource.getPath(), resource);

      collectDirectories(listing, directory, applicationRootPath);
    }
  }

  protected static String stripRootPathAndConvertSeparators(String absolutePath, final String applicationRootPath) {
    // Drops the root path and one separator character, so the path must lie under the root; e.g.
    // root /app and /app/WEB-INF/web.xml give WEB-INF/web.xml before cA.a is applied.
    String path = absolutePath.substring(applicationRootPath.length() + 1);
    return cA.a(path);
  }

}
