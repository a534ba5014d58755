/*
 * Answers every license query with a fixed value and keeps no state: String getters return an
 * empty string, boolean ones false, the seat count 0, and list, URI and Calendar getters null.
 */
package org.zeroturnaround.javarebel.reporting.dummy;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.ILicensing;

public class DummySDKLicenseInfo implements ILicensing.SDKLicenseInfo {
  @Override
  public String getEMail() {
    return "";
  }

  @Override
  public boolean isValid() {
    return false;
  }

  @Override
  public boolean areSeatsUnlimited() {
    return false;
  }

  @Override
  public int getNumberOfSeats() {
    return 0;
  }

  @Override
  public boolean isLicenseTypeEval() {
    return false;
  }

  @Override
  public boolean isLicenseTypeUnlicensed() {
    // Both type checks, eval and unlicensed, answer false, so a caller branching on license type
    // matches neither.
    return false;
  }

  @Override
  public String getLicenseeOrganization() {
    return "";
  }

  @Override
  public String getGuid() {
    return "";
  }

  @Override
  public String getActivationTimestamp() {
    return "";
  }

  @Override
  public boolean isLicenseSourceServer() {
    return false;
  }

  @Override
  public boolean isLicenseSourceFile() {
    return false;
  }

  @Override
  public boolean isLicenseSourceNone() {
    // All four source checks return false, including isLicenseSourceNone, so no source is reported
    // at all.
    return false;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return false;
  }

  @Override
  public String getLicenseServerVersion() {
    return "";
  }

  @Override
  public URI getLicenseLocation() {
    // Callers must handle a null location, since no URI is ever returned.
    return null;
  }

  @Override
  public boolean isOfflineLease() {
    return false;
  }

  @Override
  public List<String> getTags() {
    // Returns null rather than an empty list, so iterating without a null check throws
    // NullPointerException.
    return null;
  }

  @Override
  public String getOrderId() {
    return "";
  }

  @Override
  public String getFirstName() {
    return "";
  }

  @Override
  public String getLastName() {
    return "";
  }

  @Override
  public List<String> getZeroIds() {
    // Like getTags, the id lists come back null, not empty.
    return null;
  }

  @Override
  public List<String> getAccountIds() {
    return null;
  }

  @Override
  public String getLicenseServerGuid() {
    return "";
  }

  @Override
  public String getUid() {
    return "";
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    // All four validity dates are null, so date comparisons need a null guard.
    return null;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return null;
  }

  @Override
  public Calendar getValidFrom() {
    return null;
  }

  @Override
  public Calendar getValidUntil() {
    return null;
  }

  @Override
  public String getLicenseSourceCode() {
    return "";
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return false;
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return "";
  }

  @Override
  public String getLicenseTypeName() {
    return "";
  }
}
