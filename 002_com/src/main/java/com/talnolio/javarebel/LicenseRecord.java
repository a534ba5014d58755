package com.talnolio.javarebel;

/**
 * The licence state that the IDE sends with a remoting transaction (the x-rebel-* headers read by
 * SyncTransaction), held by RemotingLicensingManager and read by RemoteLicenseInfo. Values are kept
 * as sent: the type and source ids and the validity times (milliseconds) as decimal text. Until the
 * IDE sends a state, every value is null.
 */
public class LicenseRecord {

  private final String uid;
  private final String guid;
  private final String email;
  private final String ide;
  private final String sourceId;
  private final String typeId;
  private final String name;
  private final String organization;
  private final String validFrom;
  private final String validUntil;
  private final String orderId;

  public LicenseRecord() {
    this(null, null, null, null, null, null, null, null, null, null, null);
  }

  public LicenseRecord(String uid, String guid, String email, String ide, String sourceId, String typeId,
      String name, String organization, String validFrom, String validUntil, String orderId) {
    this.uid = uid;
    this.guid = guid;
    this.email = email;
    this.ide = ide;
    this.sourceId = sourceId;
    this.typeId = typeId;
    this.name = name;
    this.organization = organization;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.orderId = orderId;
  }

  public String getUid() {
    return uid;
  }

  public String getSourceId() {
    return sourceId;
  }

  public String getTypeId() {
    return typeId;
  }

  public String getOrganization() {
    return organization;
  }

  public String getValidFrom() {
    return validFrom;
  }

  public String getValidUntil() {
    return validUntil;
  }

  public String getOrderId() {
    return orderId;
  }

  /** The IDE sends no comment; always null. */
  public String getComment() {
    return null;
  }

  /** The IDE sends no product; always null. */
  public String getProduct() {
    return null;
  }

  /** The IDE sends no zero id; always null. */
  public String getZeroId() {
    return null;
  }

  /** The IDE sends no account id; always null. */
  public String getAccountId() {
    return null;
  }

  @Override
  public String toString() {
    return "LicenseRecord[uid=" + uid + ", guid=" + guid + ", email=" + email + ", ide=" + ide + ", source=" + sourceId
        + ", type=" + typeId + ", name=" + name + ", organization=" + organization + ", validFrom=" + validFrom
        + ", validUntil=" + validUntil + ", orderId=" + orderId + "]";
  }
}
