package org.zeroturnaround.javarebel;

/**
 * Access to usage statistics and error reporting.
 *
 */
public interface Statistics {

  /** Returns the length of redeploy sequences in seconds. */
  public float redeployLengthInSeconds();

  /** Returns the number of redeploy sequences in 30 days back. */
  public int redeployCountLast30Days();

  /** Returns the number of redeploy sequences in 365 days back.  */
  public int redeployCountLast365Days();

  /** Returns the length of the recorded history in days. */
  public int historyLengthInDays();

  /** Report an error. */
  public void reportError(Throwable error, String message, String severity);

  /** Report that we have started on an application server. */
  public void reportUsedContainer(String container, String version);

  /**
   * Return the usage of application servers.
   */
  public String[][] getUsedContainers();

  /** Reset usage statistics. */
  public void clearUsedContainers();


  /**
   * These six counters come in 30 and 365 day pairs, the same windows as the redeploy counts
   * above.
   */
  public int superClassChanged30Days();

  public int superClassChanged365Days();

  public int implementedInterfacesChanged30Days();

  public int implementedInterfacesChanged365Days();

  public int fieldAutoInitialized30Days();

  public int fieldAutoInitialized365Days();

}
