package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes a project with every server it names: one {@link Transaction} per server URL, each
 * given the same files and listeners.
 */
public class TransactionGroup implements TransactionInterface {

  private static final RemotingContext context = new RemotingContext();

  private final Project project;
  private final List<Transaction> transactions = new ArrayList<Transaction>();

  public TransactionGroup(Project project) {
    this.project = project;
    URL[] urls = project.getRemoteUrls();
    if (urls == null) {
      return;
    }
    ProjectModule module = new ProjectModule(project);
    for (URL url : urls) {
      RemoteServerConfiguration server = new RemoteServerConfiguration();
      try {
        server.setUrl(url.toURI());
      } catch (URISyntaxException e) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "Invalid server URL " + url, e);
      }
      server.setDeleteFilesOnServer(project.getDeleteFilesOnSync());
      String user = project.getUsername();
      if (user != null && user.trim().length() > 0) {
        server.setUseHttpBasicAuthentication(true);
        server.setHttpBasicAuthenticationUser(user);
        server.setHttpBasicAuthenticationPassword(project.getPassword());
      }
      transactions.add(new Transaction(module, server));
    }
  }

  public Project getProject() {
    return project;
  }

  public void begin() {
    for (Transaction transaction : transactions) {
      transaction.begin();
    }
  }

  public void addListener(EventListener listener) {
    for (Transaction transaction : transactions) {
      transaction.addListener(listener);
    }
  }

  /** A file outside the configured directories is not synchronized. */
  public void addFile(Source source, OpType type) {
    RebelFile rebelFile = project.getConf().getRebelFile(source);
    if (rebelFile == null) {
      return;
    }
    for (Transaction transaction : transactions) {
      transaction.addFile(rebelFile, type);
    }
  }

  public void uploadAndCommit() throws InterruptedException {
    for (Transaction transaction : transactions) {
      transaction.uploadAndCommit();
    }
  }

  /** The project as a transaction sees it; deployment ids and hashes stay with the project. */
  private static class ProjectModule extends BaseRemoteModule {

    private final Project project;

    ProjectModule(Project project) {
      super(project.getFileProvider(), project.getConf());
      this.project = project;
    }

    public String getName() {
      return project.getName();
    }

    public Logger getLogger() {
      return project.getLogger();
    }

    public RemotingContext getContext() {
      return context;
    }

    public boolean getDeleteFilesOnSync() {
      return project.getDeleteFilesOnSync();
    }

    public Collection<FileAction> getFilesForSync() {
      return Collections.emptyList();
    }

    @Override
    public String getDeploymentId(URI url) {
      return project.getDeploymentId(toUrl(url));
    }

    @Override
    public void setDeploymentId(String deploymentId, URI url) {
      project.setDeploymentId(deploymentId, toUrl(url));
    }

    @Override
    public Map<String, String> getHashCache(URI url) {
      return project.getHashCache(toUrl(url));
    }

    private static URL toUrl(URI uri) {
      try {
        return uri.toURL();
      } catch (MalformedURLException e) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "Invalid server URL " + uri, e);
      }
    }
  }
}
