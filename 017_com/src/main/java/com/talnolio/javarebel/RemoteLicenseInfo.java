/*
 * Answers license queries for a remotely licensed session by reading the current settings from
 * RemotingLicensingManager on each call. Dates arrive as millisecond strings and become Calendars.
 * Type and source ids arrive as numeric strings and are mapped to LicenseType and LicenseSource.
 * When an id is absent or unmapped, the superclass answer is used instead. Open-source status and
 * the renewal id are fixed values.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * License info for remote licensing.
 */
public class RemoteLicenseInfo extends RebelSession {
  private final static Logger logger = LoggerFactory.getLogger("Licensing");

  public RemoteLicenseInfo() {
    super(LicenseSource.REMOTING);
    logger.info("Created LicenseInfo for remote licensing.");
  }

  public Calendar getValidFrom() {
    // A null string means no date and yields null; a non-numeric string makes Long.parseLong
    // throw.
    String millis = getProperties().getValidFrom();
    if (millis != null) {
      return CalendarUtils.calendarFromMillis(Long.parseLong(millis));
    }
    return null;
  }

  public Calendar getValidUntil() {
    String millis = getProperties().getValidUntil();
    if (millis != null) {
      return CalendarUtils.calendarFromMillis(Long.parseLong(millis));
    }
    return null;
  }

  public boolean isOpenSource() {
    return false;
  }

  public String getIdentifier() {
    return getProperties().getIdentifier();
  }

  public String getTypeName() {
    // The remote type id takes precedence. Without it, an unlicensed session reads as UNKNOWN and
    // any other session uses the superclass name.
    LicenseType type = getOriginalType();
    if (type != null) return type.toString();
    else if (isUnlicensed()) return "UNKNOWN";
    else return super.getTypeName();
  }

  private LicenseType getOriginalType() {
    String originalTypeID = getProperties().getTypeId();

    if (originalTypeID != null) {
      return getTypeById(Integer.parseInt(originalTypeID));
    } else {
      return null;
    }
  }

  private LicenseType getTypeById(int type) {
    logger.debug("getOriginalTypeByID. id = {}. This type = {}", IntBoxer.valueOf(type), getType());

    // Ids 128 to 135 map in order from UNLICENSED to FULL, e.g. 129 gives EVALUATION. Any other id
    // yields null, which makes getTypeName fall back.
    switch (type) {
      case 128:
        return LicenseType.UNLICENSED;
      case 129:
        return LicenseType.EVALUATION;
      case 130:
        return LicenseType.PERSONAL;
      case 131:
        return LicenseType.BASE;
      case 132:
        return LicenseType.ENTERPRISE;
      case 133:
        return LicenseType.FLOATING;
      case 134:
        return LicenseType.DEDICATED;
      case 135:
        return LicenseType.FULL;
      default:
        return null;
    }
  }

  public String getSourceName() {
    LicenseSource source = getOriginalSource();
    if (source != null) return source.toString();
    else return super.getSourceName();
  }

  /**
   * The type id decides when present, e.g. "129" gives true whatever the source is. Only without a
   * type id does a source id of 5 count, and with neither id the superclass decides.
   */
  public boolean isEvaluation() {
    String typeIdStr = getProperties().getTypeId();

    if (typeIdStr != null) {
      int typeId = Integer.parseInt(typeIdStr);
      return (typeId == 129); //Evaluation license
    } else {
      String sourceIdStr = getProperties().getSourceId();
      if (sourceIdStr != null)
        return Integer.parseInt(sourceIdStr) == 5;
      else
        return super.isEvaluation();
    }
  }

  public String getRenewalId() {
    return null;
  }

  public String getUid() {
    return getProperties().getUid();
  }

  public LicenseSource getOriginalSource() {
    String originalSourceID = getProperties().getSourceId();

    if (originalSourceID != null) {
      return getSourceById(Integer.parseInt(originalSourceID));
    } else {
      return null;
    }
  }

  private LicenseSource getSourceById(int source) {
    logger.debug("getOriginalSourceByID. id = {}. This source = {}", IntBoxer.valueOf(source), getSource());

    // Ids 1 to 5 map to sources, with 4 and 5 both giving LICENSE_FILE. 0 and unknown ids yield
    // null, so getSourceName uses the superclass name.
    switch (source) {
      case 0:
        return null;
      case 1:
        return LicenseSource.MYJREBEL;
      case 2:
        return LicenseSource.LICENSE_SERVER1;
      case 3:
        return LicenseSource.LICENSE_SERVER2;
      case 4:
        return LicenseSource.LICENSE_FILE;
      case 5:
        return LicenseSource.LICENSE_FILE;
      default:
        return null;
    }
  }

  private LicenseInfo getProperties() {
    // The settings are not cached, so each getter sees the manager's latest values.
    return RemotingLicensingManager.getInstance().getSettings();
  }
}
