package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The remoting configuration of a project: the remote id of rebel-remote.xml and the classpath
 * dirs and web links of rebel.xml, which say what local files go where on the server.
 */
public class Configuration {

  private String remoteId;
  private byte[] publicKey;
  private List<Dir> classPaths = new ArrayList<Dir>();
  private List<Link> webPaths = new ArrayList<Link>();

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(byte[] publicKey) {
    this.publicKey = publicKey;
  }

  public List<Dir> getClassPaths() {
    return classPaths;
  }

  public void setClassPaths(List<Dir> classPaths) {
    this.classPaths = classPaths;
  }

  public List<Link> getWebPaths() {
    return webPaths;
  }

  public void setWebPaths(List<Link> webPaths) {
    this.webPaths = webPaths;
  }

  /**
   * The remote file for a local source: the path inside the first classpath dir that holds it, else
   * the link target plus the path inside the first web dir that holds it; null when no dir manages it.
   */
  public RebelFile getRebelFile(Source source) {
    File file = source instanceof FileSource ? ((FileSource) source).getFile() : new File(source.getPath());
    for (Dir dir : classPaths) {
      String rel = dir.getManagedPath(file);
      if (rel != null) {
        return new RebelFile(source, rel, ResType.classpath);
      }
    }
    for (Link link : webPaths) {
      for (Dir dir : link.dirs) {
        String rel = dir.getManagedPath(file);
        if (rel != null) {
          return new RebelFile(source, webPath(link.target, rel), ResType.web);
        }
      }
    }
    return null;
  }

  /** True when a remote file of the given path and type falls under one of the configured dirs. */
  public boolean isManagedResource(String remotePath, ResType type) {
    if (type == ResType.classpath) {
      for (Dir dir : classPaths) {
        if (dir.filter == null || dir.filter.matches(remotePath)) {
          return true;
        }
      }
      return false;
    }
    String path = remotePath.startsWith("/") ? remotePath.substring(1) : remotePath;
    for (Link link : webPaths) {
      String target = link.target.startsWith("/") ? link.target.substring(1) : link.target;
      if (!target.isEmpty() && !target.endsWith("/")) {
        target = target + "/";
      }
      if (!path.startsWith(target)) {
        continue;
      }
      String rest = path.substring(target.length());
      for (Dir dir : link.dirs) {
        if (dir.filter == null || dir.filter.matches(rest)) {
          return true;
        }
      }
    }
    return false;
  }

  private static String webPath(String target, String rel) {
    if (target == null || target.isEmpty()) {
      return rel;
    }
    return target.endsWith("/") ? target + rel : target + "/" + rel;
  }
}
