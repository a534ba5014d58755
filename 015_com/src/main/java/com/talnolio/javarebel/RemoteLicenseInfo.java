/*
 * Licence view for a remoting session whose fields are all read on demand from the session's
 * ReloadPolicy data rather than stored here. Dates arrive as millisecond strings, and the original
 * type and source arrive as numeric id strings; both are parsed on each call and mapped to
 * LicenceType and LicenseSource. As a result, getTypeName and getSourceName report the licence
 * behind the remote session instead of the REMOTING source itself.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class RemoteLicenseInfo extends LicenseInfo {
  
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");
  
  private final HashTracker remoteSession;
  
  public RemoteLicenseInfo(HashTracker remoteSession) {
    super(LicenseSource.REMOTING);
    this.remoteSession = remoteSession;
    logger.info("Created LicenseInfo for remote licensing.");
  }
  
  @Override
  public Calendar getValidUntil() {
    // Values must be decimal millisecond strings, since Long.parseLong throws
    // NumberFormatException otherwise; a null string means no end date.
    String validUntilMillis = getRemoteData().getValidUntilMillis();
    if (validUntilMillis != null)
      return CalendarUtils.fromMillis(Long.parseLong(validUntilMillis));
    return null;
  }
  
  @Override
  public Calendar getValidFrom() {
    String validFromMillis = getRemoteData().getValidFromMillis();
    if (validFromMillis != null)
      return CalendarUtils.fromMillis(Long.parseLong(validFromMillis));
    return null;
  }
  
  @Override
  public String getUid() {
    return getRemoteData().getUid();
  }
  
  @Override
  public String getTypeName() {
    // getOriginalType returns UNLICENSED rather than null when no id is sent, so null here only
    // means an id outside the mapped range, such as "200". In that case an UNLICENSED own type is
    // reported as "UNKNOWN".
    LicenceType originalType = getOriginalType();
    if (originalType != null)
      return originalType.toString();
    if (getType() == LicenceType.UNLICENSED)
      return "UNKNOWN";
    return super.getTypeName();
  }
  
  public LicenceType getOriginalType() {
    String originalTypeId = getRemoteData().getOriginalTypeId();
    if (originalTypeId != null)
      return mapTypeId(Integer.parseInt(originalTypeId));
    return LicenceType.UNLICENSED;
  }
  
  /**
   * Ids 0x80 to 0x88 map in sequence to the nine types, and any other id gives null.
   */
  private LicenceType mapTypeId(int id) {
    logger.debug("getOriginalTypeByID. id = {}. This type = {}", id, getType());
    switch (id) {
    case 0x80: /* 0x80 = 128 */    return LicenceType.UNLICENSED;
    case 0x81: /* 0x81 = 129 */    return LicenceType.EVALUATION;
    case 0x82: /* 0x82 = 130 */    return LicenceType.PERSONAL;
    case 0x83: /* 0x83 = 131 */    return LicenceType.BASE;
    case 0x84: /* 0x84 = 132 */    return LicenceType.ENTERPRISE;
    case 0x85: /* 0x85 = 133 */    return LicenceType.FLOATING;
    case 0x86: /* 0x86 = 134 */    return LicenceType.DEDICATED;
    case 0x87: /* 0x87 = 135 */    return LicenceType.FULL;
    case 0x88: /* 0x88 = 136 */    return LicenceType.MANAGED;
    default:
      return null;
    }
  }
  
  @Override
  public String getSourceName() {
    LicenseSource originalSource = getOriginalSource();
    if (originalSource != null)
      return originalSource.toString();
    return super.getSourceName();
  }
  
  @Override
  public String getOrderId() {
    return getRemoteData().getOrderId();
  }
  
  public String getEmail() {
    return getRemoteData().getEmail();
  }

  public String getLastName() {
    return getRemoteData().getLastName();
  }

  public String getOrganization() {
    return getRemoteData().getOrganization();
  }

  public String getProduct() {
    return getRemoteData().getProduct();
  }

  public String getComment() {
    return getRemoteData().getComment();
  }
  
  private LicenseSource getOriginalSource() {
    String originalSourceId = getRemoteData().getOriginalSourceId();
    if (originalSourceId != null)
      return mapSourceId(Integer.parseInt(originalSourceId));
    return null;
  }
  
  /**
   * Returns the raw source id, or 0 when none was sent; unlike getSourceName, it is not mapped.
   */
  public int getSourceId() {
    String originalSourceId = getRemoteData().getOriginalSourceId();
    if (originalSourceId != null)
      return Integer.parseInt(originalSourceId);
    return 0;
  }
  
  /**
   * Ids 4 and 5 both map to LICENSE_FILE, while 2 and other unlisted ids give null, so
   * getSourceName falls back to "REMOTING".
   */
  private LicenseSource mapSourceId(int sourceId) {
    logger.debug("getOriginalSourceByID. id = {}. This source = {}", sourceId, getSource());
    switch (sourceId) {
    case 1: /* 0x01 = 1 */    return LicenseSource.MYJREBEL;
    case 3: /* 0x03 = 3 */    return LicenseSource.LICENSE_SERVER;
    case 4: /* 0x04 = 4 */    return LicenseSource.LICENSE_FILE;
    case 5: /* 0x05 = 5 */    return LicenseSource.LICENSE_FILE;
    default:
      return null;
    }
  }
  
  /**
   * Each call asks remoteSession for its data again, so the getters reflect whatever data it holds
   * at that moment.
   */
  private ReloadPolicy getRemoteData() {
    return remoteSession.getData();
  }

}
