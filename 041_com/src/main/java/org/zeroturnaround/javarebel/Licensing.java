package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Service for getting and activating the license for a running VM.
 */
public interface Licensing {
  /**
   * Result codes: 0 means success, and each other value names a kind of failure; they must stay
   * distinct. In the methods below, activation and validation report failure by throwing rather
   * than through a return value. The validate methods check a token without contacting the license
   * server. goOffline takes its interval in seconds, so one week is 7 * 24 * 3600 = 604800.
   * activateFromFile and validateFromFile expect a non-null file.
   */
  public static final int API_CODE_OK                 = 0;
  public static final int API_CODE_GENERAL_EXCEPTION  = 1;
  public static final int API_CODE_LICENSING_EXCEPTION= 2;

  /**
   * Reports whether this license service runs in enterprise mode. Nothing else in this interface
   * depends on it.
   */
  public boolean isEnterprise();

  /**
   * Available for not-activated agents.
   * Loads license info partially from first ticket in myjrebel.dat
   *
   * @return SDK License Info Object
   */
  public Licensing$SDKLicenseInfo getLicenseInfo();

  /**
   * Get the current license, same as {@link #getLicenseInfo()}, but if called
   * with expired myjrebel.dat returns error.
   *
   * @return Current License info
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo getCurrentLicense() throws Licensing$ExpiredLicenseException;

  /**
   * Sends notification messages, that have not yet been deliveed. Checks
   * room for active notifications and calls user callbacks when a message
   * can be deliverd.
   */
  public void deliverQueuedActivationMessage();

  /**
   * Activate and validate license and connect to license server.
   * Throws exception if the activation goes wrong.
   *
   * @param licenseKey - key for activating license
   * @return Information about license if successful
   * @throws Licensing$ActivationException Thrown when something went wrong.
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo activateFromKey(String licenseKey) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

  /**
   * Activate and validate license and connect to license server.
   * Throws exception if the activation goes wrong.
   *
   * @param licenseKey - key for activating license
   * @param productName Name of the product
   * @return Information about license if successful
   * @throws Licensing$ActivationException Thrown when something went wrong.
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo activateFromKey(String licenseKey, String productName) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

  /**
   * Activate and validate license and connect to license server.
   * Throws exception if the activation goes wrong.
   *
   * @param tokenFile The tokenFile to use for activation, not null
   * @return Information about license if successful
   * @throws Licensing$ActivationException Thrown when something went wrong.
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo activateFromFile(File tokenFile) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

  /**
   * Validate token from string without connecting to the license server.
   *
   * @param licenseKey - key for activating license
   * @return Information about license if successful
   * @throws Licensing$ActivationException Thrown when something went wrong.
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo validateFromKey(String licenseKey) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

  /**
   * Validate token from file without connecting to the license server
   *
   * @param tokenFile The tokenFile to use for validation, not null
   * @return Information about license if successful
   * @throws Licensing$ActivationException Thrown when something went wrong.
   * @throws Licensing$ExpiredLicenseException Thrown when myJRebel.dat is expired.
   */
  public Licensing$SDKLicenseInfo validateFromFile(File tokenFile) throws Licensing$ActivationException, Licensing$ExpiredLicenseException;

  /**
   * Makes sure the app has connection to the license server
   *
   * @throws Licensing$ActivationException Thrown when something went wrong.
   */
  public void goOnline() throws Licensing$ActivationException;

  /**
   * Requests an offline token for the given interval
   *
   * @param offlineInterval Number of seconds the offline token should last
   * @throws Licensing$ActivationException Thrown when something went wrong.
   */
  public void goOffline(int offlineInterval) throws Licensing$ActivationException;

  /*
   * Reserve a seat from the license pool for the current agent.
   *
   * @throws Licensing$ActivationException Thrown when something went wrong.
   */
  public void reserveSeat() throws Licensing$ActivationException;
}
