package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 * Activation and validation both return license info or throw; ExpiredLicenseException is declared
 * apart from ActivationException so expiry can be handled on its own.
 */
public interface Licensing {

  /**
   * Possible result codes of the licensing API.
   */
  public static final int API_CODE_OK = 0;

  /**
   * Codes 1 and 2 tell a general exception from a licensing one; both differ from API_CODE_OK.
   */
  public static final int API_CODE_GENERAL_EXCEPTION = 1;

  public static final int API_CODE_LICENSING_EXCEPTION = 2;

  public boolean isEnterprise();

  public boolean isLiveRebelEnabled();

  /**
   * Returns the last validation result.
   */
  public SDKLicenseInfo getLicenseInfo();
                               
  /**
   * Returns information about the current license.
   *
   * @throws ExpiredLicenseException if the license has been expired
   */
  public SDKLicenseInfo getCurrentLicense() throws ExpiredLicenseException;

  public void deliverQueuedActivationMessage();

  /**
   * Activates with the provided license key.
   *
   * @throws ActivationException
   * @throws ExpiredLicenseException if the license has been expired
   */
  public SDKLicenseInfo activateFromKey(String key) throws ActivationException, ExpiredLicenseException;

  /**
   * Activates with the provided license file.
   *
   * @throws ActivationException
   * @throws ExpiredLicenseException if the license has been expired
   */
  public SDKLicenseInfo activateFromFile(File file) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates the key provided as a String without activating it.
   *
   * @throws ActivationException
   * @throws ExpiredLicenseException if the license has been expired
   *
   * @see #validateFromFile
   */
  public SDKLicenseInfo validateFromKey(String key) throws ActivationException, ExpiredLicenseException;

  /**
   * Validates the key provided as a File without activating it.
   *
   * @throws ActivationException
   * @throws ExpiredLicenseException if the license has been expired
   */
  public SDKLicenseInfo validateFromFile(File file) throws ActivationException, ExpiredLicenseException;

  /**
   * @throws ActivationException
   */
  public void goOnline() throws ActivationException;

  /**
   * @throws ActivationException
   */
  public void goOffline(int duration) throws ActivationException;

  /**
   * Fields in this nested interface are implicitly public static final.
   */
  static interface SDKLicenseInfo extends Serializable {
    /**
     * License type names, indexed by license type
     */
    final String[] LICENSES = {"None", "myJRebel", "License server 1", "License server 2", "License file", "Evaluation"};

    /**
     * Each type constant is an index into LICENSES, e.g. LICENSES[LICENSE_TYPE_FILE] is "License
     * file"; a new type needs its name at the same position or lookups go out of range.
     */
    final int LICENSE_TYPE_NONE = 0; // String[0];

    final int LICENSE_TYPE_MYJREBEL = 1; // String[1];

    final int LICENSE_TYPE_LSERVER1 = 2; // String[2];

    final int LICENSE_TYPE_LSERVER2 = 3; // String[3];

    final int LICENSE_TYPE_FILE = 4; // String[4];

    final int LICENSE_TYPE_EVAL = 5; // String[5];

    /**
     * Values from LICENSE_TYPE_NONE to LICENSE_TYPE_EVAL, 0 to 5, map onto LICENSES.
     */
    int getLicenseType();

    boolean isValid();

    /**
     * Calendar values; compare them with before or after, since equals also compares time zone and
     * calendar settings.
     */
    Calendar getValidFrom();

    Calendar getValidUntil();

    String getLicenseeName();

    String getLicenseeOrganization();

    String getAdditionalInfo();

    String getEMail();

    @Deprecated
    boolean isOfflineLease();

    URI getLicenseLocation();

    File getLicenseFile();

    String getErrorMessage();

    String getUid();
  }
}
