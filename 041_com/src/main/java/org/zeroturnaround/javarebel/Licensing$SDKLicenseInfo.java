package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;

/**
 *
 * Information about license instance
 */
public interface Licensing$SDKLicenseInfo extends Serializable {
  /**
   * Display names indexed by the LICENSE_SOURCE_ values below, so the order must match them. For
   * example, LICENSES[LICENSE_SOURCE_FILE] is LICENSES[4], which is "License file". A new source
   * needs both a constant and a name at that same index, or lookups go out of range or show the
   * wrong name.
   */
  public static final String[] LICENSES = new String[] { "None", "myJRebel", "License server 1", "License server 2", "License file", "Evaluation" };

  /** No license was received **/
  public static final int LICENSE_SOURCE_NONE    = 0;
  /** License was received from myJRebel **/
  public static final int LICENSE_SOURCE_MYJREBEL= 1;
  /** Obsolete **/
  public static final int LICENSE_SOURCE_LSERVER1= 2;
  /** License was received from license server **/
  public static final int LICENSE_SOURCE_LSERVER2= 3;
  /** Indicates if valid license was found from a file **/
  public static final int LICENSE_SOURCE_FILE    = 4;
  /** Legacy evaluation license **/
  @Deprecated
  public static final int LICENSE_SOURCE_EVAL  = 5;

  /**
   * Shift binds tighter than |, so every type is 2 << 6 = 128 plus a small code. UNLICENSED is
   * 128, EVALUATION 129 and FULL 2 << 6 | 7 = 135. All types therefore lie between 128 and 135 and
   * never overlap the source values 0 to 5.
   */
  public static final int LICENSE_TYPE_UNLICENSED = 2 << 6;
  /**
   * Evaluation/trial license
   */
  public static final int LICENSE_TYPE_EVALUATION = 2 << 6 | 1;
  /**
   * Personal license, for single user activation. (Not valid in ServerJRebel)
   */
  public static final int LICENSE_TYPE_PERSONAL   = 2 << 6 | 2;
  /**
   * Not currently used by any public protocol. (Not valid in ServerJRebel)
   */
  public static final int LICENSE_TYPE_BASE       = 2 << 6 | 3;
  /**
   * no longer used.
   */
  public static final int LICENSE_TYPE_ENTERPRISE = 2 << 6 | 4;
  /**
   * Basic JRebel usage, floating activation. (Not valid in ServerJRebel)
   */
  public static final int LICENSE_TYPE_FLOATING   = 2 << 6 | 5;
  /**
   * Basic JRebel usage with reserved (dedicated) seats. (Not valid in ServerJRebel)
   */
  public static final int LICENSE_TYPE_DEDICATED  = 2 << 6 | 6;
  /**
   * Current enterprise JRebel license. (Not valid in ServerJRebel)
   */
  public static final int LICENSE_TYPE_FULL       = 2 << 6 | 7;

  /**
   * @return Source of this license. One of {@link #LICENSE_SOURCE_NONE}, {@link #LICENSE_SOURCE_EVAL},
   *         {@link #LICENSE_SOURCE_FILE}, {@link #LICENSE_SOURCE_MYJREBEL},
   *         {@link #LICENSE_SOURCE_LSERVER1}, {@link #LICENSE_SOURCE_LSERVER2}
   */
  public int getLicenseSource();

  /**
   * @return Numeric label of class {@link #LICENSE_TYPE_EVALUATION}, {@link #LICENSE_TYPE_PERSONAL}, {@link #LICENSE_TYPE_BASE}, {@link #LICENSE_TYPE_ENTERPRISE}
   */
  public int getLicenseType();

  /**
   * @return if this license is valid or not
   */
  public boolean isValid();

  /**
   * @return the date when this license started. may return null, if license file does not have "validity" line
   */
  public Calendar getValidFrom();

  /**
   * @return the date when this license will expire. May return "null" if license file does not have "soft" line.
   */
  public Calendar getValidUntil();

  /**
   * @return the name of the licensee
   */
  public String getLicenseeName();

  /**
   * @return the organization authorized to use this license
   */
  public String getLicenseeOrganization();

  /**
   * @return is some information about this license instance?
   */
  public String getAdditionalInfo();

  /**
   * @return EMail address for the licensee
   */
  public String getEMail();

  /**
   * @return if the license is offline lease license.
   */
  public boolean isOfflineLease();

  /**
   * @return location of the license server, null if not license server activated
   */
  public URI getLicenseLocation();

  /**
   * @return the file information for the license
   */
  public File getLicenseFile();

  /**
   * @return the error information if any
   */
  public String getErrorMessage();

  /**
   * @return the user id information
   */
  public String getUid();

  /**
   * @return the owner guid
   */
  public String getGuid();

  /**
   * @return order id for the license
   */

  public String getOrderId();
}
