package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A project of the IDE that is synchronized with remote servers. The IDE side tells its name,
 * configuration, servers, credentials and license state; this class keeps, per server URL, the
 * deployment id the server gave and the hashes of the files last sent.
 */
public abstract class Project {

  private final Map<URL, String> deploymentIds = new ConcurrentHashMap<URL, String>();
  private final Map<URL, Map<String, String>> hashCaches = new ConcurrentHashMap<URL, Map<String, String>>();

  public abstract String getName();

  public abstract Configuration getConf();

  /** Lists the project's files below a configured directory. */
  public abstract FileNavigator getFileProvider();

  public abstract Logger getLogger();

  public abstract URL getRemoteUrl();

  /** The servers to synchronize with; by default the one of {@link #getRemoteUrl()}. */
  public URL[] getRemoteUrls() {
    URL url = getRemoteUrl();
    return url == null ? null : new URL[] { url };
  }

  public abstract String getUsername();

  public abstract String getPassword();

  public abstract org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions getEnvironmentOptions();

  public abstract boolean getDeleteFilesOnSync();

  /** Whether files deleted locally are deleted on the given server; by default the project setting. */
  public boolean getDeleteFilesOnSync(RemoteServerConfiguration serverConfiguration) {
    return getDeleteFilesOnSync();
  }

  public abstract void setDeleteFilesOnSync(boolean deleteFilesOnSync);

  public abstract boolean hasLicense();

  /** Headers that every request to a server carries. */
  public abstract Map<String, String> getAdditionalHeaders();

  public String getDeploymentId(URL url) {
    return deploymentIds.get(url);
  }

  public void setDeploymentId(String id, URL url) {
    if (id == null) {
      deploymentIds.remove(url);
    } else {
      deploymentIds.put(url, id);
    }
  }

  /** Hashes of the files last sent to the given server, by local path. */
  public Map<String, String> getHashCache(URL url) {
    return hashCaches.computeIfAbsent(url, u -> new ConcurrentHashMap<String, String>());
  }

  /** A change of one local file to synchronize. */
  public static class FileAction {
    public final Source src;
    public final OpType opType;

    public FileAction(Source src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }
}
