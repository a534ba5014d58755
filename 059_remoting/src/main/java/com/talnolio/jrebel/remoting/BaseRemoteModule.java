package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An IDE module that a {@link Transaction} synchronizes with remote servers. The IDE side names
 * the module, gives its logger, context, deployment ids and file hashes and the files changed
 * since the last sync; this class lists the files the configuration manages.
 */
public abstract class BaseRemoteModule {

  /** One id per IDE run, sent with every begin. */
  private static final String SESSION_ID = UUID.randomUUID().toString();

  private final FileNavigator navigator;
  private final Configuration conf;
  private final Map<String, String> hashCache = new ConcurrentHashMap<String, String>();

  protected BaseRemoteModule(FileNavigator navigator, Configuration conf) {
    this.navigator = navigator;
    this.conf = conf;
  }

  public abstract String getName();

  public abstract Logger getLogger();

  public abstract RemotingContext getContext();

  public abstract boolean getDeleteFilesOnSync();

  /** The files changed in the IDE since the last synchronization. */
  public abstract Collection<FileAction> getFilesForSync();

  public Configuration getConf() {
    return conf;
  }

  public String getSessionId() {
    return SESSION_ID;
  }

  public abstract String getDeploymentId(URI url);

  public abstract void setDeploymentId(String deploymentId, URI url);

  /** Hashes of the files last sent to the given server, by local path. */
  public abstract Map<String, String> getHashCache(URI url);

  /** Hashes of the local files found at the last full synchronization, by local path. */
  public Map<String, String> getHashCache() {
    return hashCache;
  }

  /** Every local file that the configuration maps to a remote path, by local path. */
  public Map<String, RebelFile> getManagedFiles() {
    Map<String, RebelFile> files = new HashMap<String, RebelFile>();
    for (Dir dir : getDirs()) {
      File root = new File(dir.getAbsolutePath());
      if (!root.isDirectory()) {
        continue;
      }
      for (Source source : navigator.getFiles(dir.getAbsolutePath())) {
        RebelFile rebelFile = conf.getRebelFile(source);
        if (rebelFile != null) {
          files.put(source.getPath(), rebelFile);
        }
      }
    }
    return files;
  }

  /**
   * Ranks two local files for the same remote path: the one in the earlier configured directory
   * wins, so a positive result means the first one does.
   */
  public int compare(RebelFile a, RebelFile b) {
    List<Dir> dirs = getDirs();
    return rank(b, dirs) - rank(a, dirs);
  }

  private static int rank(RebelFile f, List<Dir> dirs) {
    if (f.getSource() == null) {
      return Integer.MAX_VALUE;
    }
    Source source = f.getSource();
    File file = source instanceof FileSource ? ((FileSource) source).getFile() : new File(source.getPath());
    for (int i = 0; i < dirs.size(); i++) {
      if (dirs.get(i).type == f.resType && dirs.get(i).getManagedPath(file) != null) {
        return i;
      }
    }
    return dirs.size();
  }

  private List<Dir> getDirs() {
    List<Dir> dirs = new ArrayList<Dir>(conf.getClassPaths());
    for (Link link : conf.getWebPaths()) {
      dirs.addAll(link.dirs);
    }
    return dirs;
  }

  /** A change of one file that the IDE reports for synchronization. */
  public static class FileAction {
    public final RebelFile src;
    public final OpType opType;

    public FileAction(RebelFile src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }
}
