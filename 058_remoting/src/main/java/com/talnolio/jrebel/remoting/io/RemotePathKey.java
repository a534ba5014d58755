package com.talnolio.jrebel.remoting.io;

/** Identifies a file on the remote side: its remote path and whether it is a classpath or web file. */
public final class RemotePathKey {
  private final String remotePath;
  private final ResType resType;

  public RemotePathKey(String remotePath, ResType resType) {
    this.remotePath = remotePath;
    this.resType = resType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RemotePathKey)) return false;
    RemotePathKey k = (RemotePathKey) o;
    return remotePath.equals(k.remotePath) && resType == k.resType;
  }

  @Override
  public int hashCode() {
    return 31 * remotePath.hashCode() + resType.hashCode();
  }

  @Override
  public String toString() {
    return resType + ":" + remotePath;
  }
}
