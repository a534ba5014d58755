/*
 * Holds the three maps that come from comparing two listings, for added, modified and deleted
 * resources, each keyed by path. Callers can drop a path from all three maps, or swap in a new
 * liverebel.xml as an added resource that carries its bytes inline.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.liverebel.util.LiveRebelXml;

import java.io.IOException;
import java.util.Map;

public class VersionListingDiff {

  private Map<String, VersionListingResource> addedEntries;
  private Map<String, VersionListingResource> deletedEntries;
  private Map<String, VersionListingResource> modifiedEntries;

  public VersionListingDiff(Map<String, VersionListingResource> addedResources,
      Map<String, VersionListingResource> modifiedResources, Map<String, VersionListingResource> deletedResources) {
    this.addedEntries = addedResources;
    this.modifiedEntries = modifiedResources;
    this.deletedEntries = deletedResources;
  }

  /**
   * Removes the path from all three maps; a path that is absent from a map is ignored.
   */
  public void excludeResource(String resourcePath) {
    addedEntries.remove(resourcePath);
    modifiedEntries.remove(resourcePath);
    deletedEntries.remove(resourcePath);
  }

  public Map<String, VersionListingResource> getAddedEntries() {
    return addedEntries;
  }

  public Map<String, VersionListingResource> getDeletedEntries() {
    return deletedEntries;
  }

  public Map<String, VersionListingResource> getModifiedEntries() {
    return modifiedEntries;
  }

  /**
   * Excludes the path first so it cannot stay in the modified or deleted maps; the new XML is
   * stored as inline content, which makeDiff copies in place of the source entry.
   */
  public void replaceLiveRebelXml(String liveRebelXmlPath, LiveRebelXml newLiveRebelXml) throws IOException {
    excludeResource(liveRebelXmlPath);

    VersionListingResource resource = new VersionListingResource();
    resource.setPath(liveRebelXmlPath);
    // Encoded as UTF-8 bytes.
    resource.setContent(newLiveRebelXml.getAsXml().getBytes("UTF-8"));
    addedEntries.put(liveRebelXmlPath, resource);
  }
}
