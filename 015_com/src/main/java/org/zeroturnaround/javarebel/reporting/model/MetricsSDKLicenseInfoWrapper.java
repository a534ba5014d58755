/*
 * Adapts the JRebel SDK licence object to the reporting ILicensing.SDKLicenseInfo interface. Most
 * methods pass straight through; the type and source checks compare the SDK's int codes with enum
 * ids, and the code and name getters map those ints back to enum values. ReportMessage builds a
 * new wrapper each time its licence info is read, and MessageHelper and the filters work only
 * through this interface.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.ILicensing;

/**
 * Wraps a real JRebel SDK LicenseInfo object
 */
public class MetricsSDKLicenseInfoWrapper implements ILicensing.SDKLicenseInfo {

  /**
   * The wrapped SDK object; the constructor does not check it for null, and ReportMessage only
   * wraps a non-null one.
   */
  private final Licensing.SDKLicenseInfo info;

  public MetricsSDKLicenseInfoWrapper(Licensing.SDKLicenseInfo info) {
    this.info = info;
  }

  @Override public String getEMail() { return info.getEMail(); }
  @Override public boolean isValid() { return info.isValid(); }
  @Override public boolean areSeatsUnlimited() { return info.areSeatsUnlimited(); }
  @Override public int getNumberOfSeats() { return info.getNumberOfSeats(); }
  /**
   * Type and source checks compare the SDK's int codes with the enum ids, so an unknown type or
   * source yields false rather than an exception.
   */
  @Override public boolean isLicenseTypeEval() { return info.getLicenseType() == LicenseType.EVALUATION.getId(); }
  /**
   * ActivatedFilter discards any non-register message for which this returns true.
   */
  @Override public boolean isLicenseTypeUnlicensed() { return info.getLicenseType() == LicenseType.UNLICENSED.getId(); }
  @Override public String getLicenseeOrganization() { return info.getLicenseeOrganization(); }
  @Override public String getGuid() { return info.getGuid(); }
  @Override public String getActivationTimestamp() { return info.getActivationTimestamp(); }
  /**
   * Only the SERVER source counts here; MessageHelper uses it to pick the server-only labels
   * EVALUATION, HOSTED, REBELSUITE or MANAGED.
   */
  @Override public boolean isLicenseSourceServer() { return info.getLicenseSource() == LicenseSource.SERVER.getId(); }
  @Override public boolean isLicenseSourceFile() { return info.getLicenseSource() == LicenseSource.FILE.getId(); }
  @Override public boolean isLicenseSourceNone() { return info.getLicenseSource() == LicenseSource.NONE.getId(); }
  /**
   * Remoting is read from its own SDK flag, not from the source code, so it can be true together
   * with isLicenseSourceNone; MessageHelper reports that pair as REMOTING.
   */
  @Override public boolean isLicenseSourceRemoting() { return info.isLicenseSourceRemoting(); }
  @Override public String getLicenseServerVersion() { return info.getLicenseServerVersion(); }
  @Override public URI getLicenseLocation() { return info.getLicenseLocation(); }
  @Override public boolean isOfflineLease() { return info.isOfflineLease(); }
  /** The SDK licence info of this build carries no tags or account ids: none are reported. */
  @Override public List<String> getTags() { return null; }
  @Override public String getOrderId() { return info.getOrderId(); }
  @Override public String getFirstName() { return info.getFirstName(); }
  @Override public String getLastName() { return info.getLastName(); }
  @Override public List<String> getZeroIds() { return info.getZeroIds(); }
  @Override public List<String> getAccountIds() { return null; }
  /**
   * MessageHelper treats a server GUID of "CLS" as a hosted licence.
   */
  @Override public String getLicenseServerGuid() { return info.getLicenseServerGuid(); }
  @Override public String getUid() { return info.getUid(); }
  @Override public Calendar getLicenseServerLicenseValidFrom() { return info.getLicenseServerLicenseValidFrom(); }
  @Override public Calendar getLicenseServerLicenseValidUntil() { return info.getLicenseServerLicenseValidUntil(); }
  @Override public Calendar getValidFrom() { return info.getValidFrom(); }
  @Override public Calendar getValidUntil() { return info.getValidUntil(); }
  /**
   * Unlike the isLicenseSource checks, this dereferences the source and throws if the SDK code has
   * no LicenseSource.
   */
  @Override public String getLicenseSourceCode() { return LicenseSource.findById(info.getLicenseSource()).getCode(); }
  @Override public boolean isLicenseServerIsEvaluationLicense() { return info.isLicenseServerIsEvaluationLicense(); }
  @Override public String getLicenseServerSeatPoolType() { return info.getLicenseServerSeatPoolType(); }
  /**
   * Returns the enum constant's name; MessageHelper uses it as the licence type label when the
   * source is not a server.
   */
  @Override public String getLicenseTypeName() { return LicenseType.findById(info.getLicenseType()).name(); }
}
