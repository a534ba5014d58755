/*
 * Holds session details for a license whose source is MYJREBEL: a uid, the subscription terms and
 * a calendar, all set through setters after construction. Open-source status and the renewal id
 * are fixed values.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

/**
 * MyJRebel license info.
 */
public class LocalLicenseInfo extends RebelSession {
  private String uid;
  private SubscriptionToken terms;
  private Calendar validUntil;

  public LocalLicenseInfo() {
    // The source is fixed at construction, so the superclass always sees MYJREBEL for this type.
    super(LicenseSource.MYJREBEL);
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public SubscriptionToken getTerms() {
    return terms;
  }

  public void setTerms(SubscriptionToken terms) {
    this.terms = terms;
  }

  public boolean isOpenSource() {
    // MyJRebel is never open-source.
    return false;
  }

  public String getRenewalId() {
    // MyJRebel licenses are never renewed.
    return null;
  }

  public Calendar getValidFrom() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public Calendar getValidUntil() {
    return null;
  }
}
