package org.zeroturnaround.javarebel.remoting;

import java.net.URL;
import java.util.List;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Represents an application reachable via remoting.
 * <p>
 * Provides access to its identifiers, reload transactions and deployments.
 */
public interface RemotingApp {
  public String getRemotingId();

  public String getRemotingHash();

  public byte[] getPublicKey();

  /**
   * Takes a deployment id as well, while getTransaction looks a transaction up by its id alone.
   */
  public Transaction beginTransaction(String transactionId, String deploymentId);

  public Transaction getTransaction(String transactionId);

  public String getDeploymentId();

  public RebelServletContext getServletContextForBlocking();

  /**
   * Deployments are given as URLs rather than files.
   */
  public List<URL> getWarDeployments();

}
