/*
 * Read-only licence view for the REMOTING source that reads every field from RemoteLicenseData
 * each time it is asked, storing nothing else. The remote fields arrive as strings. Validity dates
 * are parsed as epoch milliseconds, while type and source ids are parsed as ints and mapped
 * through fixed switch tables to LicenceType and Source. The name overrides use these mapped
 * values when they exist and otherwise fall back to BaseLicenseInfo.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class RemoteLicenseInfo extends BaseLicenseInfo {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  private final RemoteLicenseData remoteData;

  /**
   * The constructor is private, and each instance created logs one info line.
   */
  private RemoteLicenseInfo(RemoteLicenseData remoteData) {
    super(Source.REMOTING);
    this.remoteData = remoteData;
    LOG.info("Created LicenseInfo for remote licensing.");
  }

  @Override
  public final Calendar getValidUntil() {
    // A null string yields null; a non-numeric string makes Long.parseLong throw
    // NumberFormatException, and the same holds for getValidFrom.
    String validTo = getRemoteData().getValidUntil();
    if (validTo != null) {
      return DateHelper.toCalendar(Long.parseLong(validTo));
    }
    return null;
  }

  @Override
  public final Calendar getValidFrom() {
    String validFrom = getRemoteData().getValidFrom();
    if (validFrom != null) {
      return DateHelper.toCalendar(Long.parseLong(validFrom));
    }
    return null;
  }

  @Override
  public final String getUid() {
    return getRemoteData().getUid();
  }

  @Override
  public final String getLicenceTypeName() {
    // getLicenceType returns UNLICENSED for a null typeId, so this branch is taken then too; the
    // "UNKNOWN" path is reached only for an unmapped id such as "200" when getType() is
    // UNLICENSED, and any other case falls back to super.
    LicenceType originalLicenceType = getLicenceType();
    if (originalLicenceType != null) {
      return originalLicenceType.toString();
    }
    if (getType() == LicenceType.UNLICENSED) {
      return "UNKNOWN";
    }
    return super.getLicenceTypeName();
  }

  /**
   * Three outcomes: a null typeId gives UNLICENSED, ids 128 to 136 give the types listed, and any
   * other number gives null; a non-numeric typeId throws NumberFormatException.
   */
  public final LicenceType getLicenceType() {
    String typeId = getRemoteData().getTypeId();
    if (typeId != null) {
      int id = Integer.parseInt(typeId);
      LOG.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
      // remote product ids
      switch (id) {
        case 128:
          return LicenceType.UNLICENSED;
        case 129:
          return LicenceType.EVALUATION;
        case 130:
          return LicenceType.PERSONAL;
        case 131:
          return LicenceType.BASE;
        case 132:
          return LicenceType.ENTERPRISE;
        case 133:
          return LicenceType.FLOATING;
        case 134:
          return LicenceType.DEDICATED;
        case 135:
          return LicenceType.FULL;
        case 136:
          return LicenceType.MANAGED;
        default:
          return null;
      }
    }
    return LicenceType.UNLICENSED;
  }

  /**
   * Same table as getLicenceType, applied to an id that has already been parsed.
   */
  private LicenceType getLicenceTypeById(int id) {
    LOG.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
    switch (id) {
      case 128:
        return LicenceType.UNLICENSED;
      case 129:
        return LicenceType.EVALUATION;
      case 130:
        return LicenceType.PERSONAL;
      case 131:
        return LicenceType.BASE;
      case 132:
        return LicenceType.ENTERPRISE;
      case 133:
        return LicenceType.FLOATING;
      case 134:
        return LicenceType.DEDICATED;
      case 135:
        return LicenceType.FULL;
      case 136:
        return LicenceType.MANAGED;
      default:
        return null;
    }
  }

  @Override
  public final String getSourceName() {
    Source originalSourceType = getSourceType();
    if (originalSourceType != null) {
      return originalSourceType.toString();
    }
    return super.getSourceName();
  }

  @Override
  public final String getOrderId() {
    return getRemoteData().getOrderId();
  }

  private String getLicensee() {
    return getRemoteData().getLicensee();
  }

  public final String getOrganization() {
    return getRemoteData().getOrganization();
  }

  public final String getEmail() {
    return getRemoteData().getEmail();
  }

  public final String getComment() {
    return getRemoteData().getComment();
  }

  public final String getName() {
    return getRemoteData().getName();
  }

  /**
   * Returns null both for a missing sourceId and for ids outside 1, 3 and 4, such as 2, which
   * leads getSourceName to use the superclass name.
   */
  private Source getSourceType() {
    String sourceId = getRemoteData().getSourceId();
    if (sourceId != null) {
      int id = Integer.parseInt(sourceId);
      LOG.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
      // remote source ids
      switch (id) {
        case 1:
          return Source.MYJREBEL;
        case 3:
          return Source.LICENSE_SERVER;
        case 4:
          return Source.LICENSE_FILE;
        default:
          return null;
      }
    }
    return null;
  }

  /**
   * Returns the raw parsed id, with 0 when the field is absent.
   */
  public final int getSourceId() {
    String sourceId = getRemoteData().getSourceId();
    if (sourceId != null) {
      return Integer.parseInt(sourceId);
    }
    return 0;
  }

  private Source getSourceTypeById(int id) {
    LOG.debug("getOriginalSourceByID. id = {}. This source = {}", id, getSource());
    switch (id) {
      case 1:
        return Source.MYJREBEL;
      case 3:
        return Source.LICENSE_SERVER;
      case 4:
        return Source.LICENSE_FILE;
      default:
        return null;
    }
  }

  /**
   * Looked up through getLicenseFields() on each call rather than stored, so every getter sees
   * whatever that call returns at that moment.
   */
  private RemoteLicenseFields getRemoteData() {
    return remoteData.getLicenseFields();
  }
}
