package com.talnolio.serversetup.investigator.dsl;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the investigation found in a server folder: its type, version, root, domain folders and
 * extra properties (such as the "java.home" folders it ships).
 */
public class ContainerInfo {

  private final ServerType type;
  private final Version version;
  private final File root;
  private final File[] domainFolders;
  private final Map<String, List<String>> extraProperties;

  public ContainerInfo(ServerType type, Version version, File root, File[] domainFolders, Map<String, List<String>> extraProperties) {
    this.type = type;
    this.version = version;
    this.root = root;
    this.domainFolders = domainFolders;
    this.extraProperties = extraProperties;
  }

  /**
   * The same server with only the domain folders given.
   */
  public ContainerInfo withDomainFolders(File[] domains) {
    return new ContainerInfo(type, version, root, domains, new HashMap<String, List<String>>(extraProperties));
  }

  public ServerType getType() {
    return type;
  }

  public Version getVersion() {
    return version;
  }

  public File getRoot() {
    return root;
  }

  public File[] getDomainFolders() {
    return domainFolders;
  }

  public List<String> getExtraProperty(String name) {
    return extraProperties.get(name);
  }

  public String toString() {
    return type.displayName() + " " + version.versionAsString();
  }
}
