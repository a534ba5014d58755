package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The stored versions of one application: each under versions/&lt;version&gt; of the application
 * directory, holding the content and a version.info file.
 */
public class VersionStore {

  private final File versionsDir;

  public VersionStore(String id, String type) {
    this.versionsDir = new File(AppDirectories.getAppDirectory(id), "versions");
  }

  public File getDir(String version) {
    return new File(versionsDir, AppDirectories.toDirectoryName(version));
  }

  private File infoFile(String version) {
    return new File(versionsDir, AppDirectories.toDirectoryName(version) + ".info");
  }

  public boolean hasVersion(String version) {
    return version != null && infoFile(version).isFile();
  }

  /**
   * Null for an unknown version.
   */
  public ApplicationVersion getVersion(String version) {
    Properties p = version == null ? null : BooleanParams.load(infoFile(version));
    return p == null ? null : new ApplicationVersion(version, new VersionInfo(p));
  }

  public ApplicationVersion[] getVersions() {
    List res = new ArrayList();
    File[] infos = versionsDir.listFiles();
    for (int i = 0; infos != null && i < infos.length; i++) {
      String name = infos[i].getName();
      if (name.endsWith(".info")) {
        res.add(getVersion(name.substring(0, name.length() - ".info".length())));
      }
    }
    return (ApplicationVersion[]) res.toArray(new ApplicationVersion[res.size()]);
  }

  /**
   * Copies the content into the version directory and saves its info; a missing checksum is taken
   * from the stored content.
   */
  public void addVersion(String version, Source source, VersionInfo info) {
    File dir = getDir(version);
    FileOps.prepareDirectory(dir);
    source.packFrom(dir);
    if (info.getChecksum() == null) {
      info.setChecksum(Checksum.checksum(dir));
    }
    BooleanParams.store(info.toProperties(), infoFile(version));
  }

  public void removeVersion(String version) {
    infoFile(version).delete();
    FileOps.deleteDirectory(getDir(version));
  }
}
