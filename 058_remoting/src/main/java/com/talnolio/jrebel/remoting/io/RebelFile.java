package com.talnolio.jrebel.remoting.io;

/**
 * A file as the remote server knows it: its remote path and type, with the local source it is read
 * from (null for a file that exists only remotely).
 */
public class RebelFile {
  public final Source source;
  public final String remotePath;
  public final ResType resType;

  public RebelFile(Source source, String remotePath, ResType resType) {
    this.source = source;
    this.remotePath = remotePath;
    this.resType = resType;
  }

  public Source getSource() {
    return source;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public RemotePathKey getRemotePathKey() {
    return new RemotePathKey(remotePath, resType);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RebelFile && getRemotePathKey().equals(((RebelFile) o).getRemotePathKey());
  }

  @Override
  public int hashCode() {
    return getRemotePathKey().hashCode();
  }

  @Override
  public String toString() {
    return "RebelFile [" + resType + ":" + remotePath + (source == null ? "" : " <- " + source.getPath()) + "]";
  }
}
