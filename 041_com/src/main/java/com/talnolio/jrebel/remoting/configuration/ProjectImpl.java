package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * A project whose settings are held in memory: the IDE builds it from the module's rebel.xml and
 * rebel-remote.xml and sets its name, server and key. It has no license and no extra headers
 * unless the IDE overrides them, and connects to servers directly.
 */
public class ProjectImpl extends Project {

  private final FileNavigator fileProvider;
  private final Configuration conf;
  private final Logger log;
  private final IdeModule ideModule;

  private String name;
  private URL remoteUrl;
  private byte[] privateKey;
  private boolean deleteFilesOnSync = true;

  public ProjectImpl(FileNavigator fileProvider, Configuration conf) {
    this(fileProvider, conf, null, null);
  }

  public ProjectImpl(FileNavigator fileProvider, Configuration conf, Logger log) {
    this(fileProvider, conf, log, null);
  }

  public ProjectImpl(FileNavigator fileProvider, Configuration conf, IdeModule ideModule) {
    this(fileProvider, conf, null, ideModule);
  }

  private ProjectImpl(FileNavigator fileProvider, Configuration conf, Logger log, IdeModule ideModule) {
    this.fileProvider = fileProvider;
    this.conf = conf;
    this.log = log != null ? log : new LogAdapter(Log.getInstance(ProjectImpl.class));
    this.ideModule = ideModule;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Configuration getConf() {
    return conf;
  }

  public FileNavigator getFileProvider() {
    return fileProvider;
  }

  public Logger getLogger() {
    return log;
  }

  /** The IDE module this project was built for, or null. */
  public IdeModule getIdeModule() {
    return ideModule;
  }

  public URL getRemoteUrl() {
    return remoteUrl;
  }

  public void setRemoteUrl(URL remoteUrl) {
    this.remoteUrl = remoteUrl;
  }

  public byte[] getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(byte[] privateKey) {
    this.privateKey = privateKey;
  }

  public boolean getDeleteFilesOnSync() {
    return deleteFilesOnSync;
  }

  public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    this.deleteFilesOnSync = deleteFilesOnSync;
  }

  /** No HTTP basic authentication. */
  public String getUsername() {
    return null;
  }

  public String getPassword() {
    return null;
  }

  public EnvironmentOptions getEnvironmentOptions() {
    return url -> null;
  }

  public boolean hasLicense() {
    return false;
  }

  public Map<String, String> getAdditionalHeaders() {
    return Collections.emptyMap();
  }

  /** Remoting output into the plug-in log. */
  private static class LogAdapter implements Logger {
    private final Log log;

    LogAdapter(Log log) {
      this.log = log;
    }

    public void success(String msg) {
      log.info(msg);
    }

    public void echo(String msg) {
      log.info(msg);
    }

    public void debug(String msg) {
      log.debug(msg);
    }

    public void warn(String msg) {
      log.warn(msg);
    }

    public void error(String msg) {
      log.error(msg);
    }

    public void error(Throwable t) {
      log.error(t);
    }
  }
}
