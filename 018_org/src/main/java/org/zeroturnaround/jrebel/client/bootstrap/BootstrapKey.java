package org.zeroturnaround.jrebel.client.bootstrap;

/**
 * A bootstrap jar is made for one agent version and one java executable. toString gives the
 * "version=path" form of the cache file.
 */
public final class BootstrapKey {

  private final String jrebelVersion;
  private final String pathToJava;

  public BootstrapKey(String jrebelVersion, String pathToJava) {
    this.jrebelVersion = jrebelVersion;
    this.pathToJava = pathToJava;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BootstrapKey)) {
      return false;
    }
    BootstrapKey other = (BootstrapKey) o;
    return jrebelVersion.equals(other.jrebelVersion) && pathToJava.equals(other.pathToJava);
  }

  @Override
  public int hashCode() {
    return 31 * jrebelVersion.hashCode() + pathToJava.hashCode();
  }

  @Override
  public String toString() {
    return jrebelVersion + "=" + pathToJava;
  }
}
