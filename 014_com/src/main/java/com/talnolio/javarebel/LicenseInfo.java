/*
 * Base type for every license description: it owns the license type, platform, uid, a fixed
 * source, a valid flag and an ordered list of notifications. A new instance starts UNLICENSED,
 * with no platform, invalid and with an empty notification list. validate and invalidate flip the
 * flag, and adding a notification by message text also clears it. Subclasses supply the validity
 * window and the open-source test, while the is* predicates each compare the stored type, platform
 * or source against one enum constant. logLicenseInfo writes a summary to the "Licensing" logger.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class LicenseInfo
{
  private LicenseType licenseType;
  private String uid;
  private Platform platform;
  /**
   * Final and set only by the constructor; it may be null, as createUnlicensed shows.
   */
  private final LicenseSource2 source;
  private boolean valid;
  private static final Logger LOG = LoggerFactory.getLogger("Licensing");
  /**
   * Kept in insertion order; protected so subclasses such as DetailedLicenseInfo can render it.
   */
  protected List<LicenseNotification> licensingNotifications;
  private static final String OPEN_SOURCE_TAG = "[Open-Source]";
  
  public static LicenseInfo createUnlicensed()
  {
    // The null source makes getSourceName report "null" and every source predicate return false.
    return new UnlicensedInfo(null);
  }
  
  public LicenseInfo(LicenseSource2 source)
  {
    this.licenseType = LicenseType.UNLICENSED;
    
    this.platform = null;
    
    this.valid = false;
    
    this.licensingNotifications = new ArrayList();
    this.source = source;
  }
  
  public void addNotification(String message)
  {
    // A message-only notification always marks the license invalid, unlike
    // addNotification(LicenseNotification), which leaves the flag alone.
    this.valid = false;
    this.licensingNotifications.add(LicenseNotification.create(message));
  }
  
  public void invalidate()
  {
    this.valid = false;
  }
  
  public void validate()
  {
    this.valid = true;
  }
  
  public boolean isValid()
  {
    return this.valid;
  }
  
  public boolean isLicenseServer1()
  {
    // Calling equals on the constant keeps this false, not a NullPointerException, when the source
    // is null.
    return LicenseSource2.LICENSE_SERVER1.equals(this.source);
  }
  
  public boolean isLicenseServer2()
  {
    return LicenseSource2.LICENSE_SERVER2.equals(this.source);
  }
  
  public boolean isLicenseFile()
  {
    return LicenseSource2.LICENSE_FILE.equals(this.source);
  }
  
  public boolean isMyJRebel()
  {
    return LicenseSource2.MYJREBEL.equals(this.source);
  }
  
  public boolean isRemoting()
  {
    return LicenseSource2.REMOTING.equals(this.source);
  }
  
  public boolean isFull()
  {
    return this.licenseType == LicenseType.FULL;
  }
  
  public boolean isEvaluation()
  {
    return this.licenseType == LicenseType.EVALUATION;
  }
  
  public boolean isPersonal()
  {
    return this.licenseType == LicenseType.PERSONAL;
  }
  
  public boolean isBase()
  {
    return this.licenseType == LicenseType.BASE;
  }
  
  public boolean isEnterprise()
  {
    return this.licenseType == LicenseType.ENTERPRISE;
  }
  
  public boolean isFloating()
  {
    return this.licenseType == LicenseType.FLOATING;
  }
  
  public boolean isDedicated()
  {
    return this.licenseType == LicenseType.DEDICATED;
  }
  
  public boolean isUnlicensed()
  {
    return this.licenseType == LicenseType.UNLICENSED;
  }
  
  public boolean isScala()
  {
    return this.platform == Platform.SCALA;
  }
  
  public boolean isMyEclipse()
  {
    return this.platform == Platform.MYECLIPSE;
  }
  
  public boolean isVaadin()
  {
    return this.platform == Platform.VAADIN;
  }
  
  public String getOpenSourceText()
  {
    // Each open-source notification overwrites texts, so the last one in the list wins. Its parts
    // are joined with single spaces, and null is returned when there is none.
    String texts = null;
    for (LicenseNotification ln : this.licensingNotifications) {
      if (ln.isOpenSource()) {
        texts = StringUtils.join(ln.getParts(), " ");
      }
    }
    return texts;
  }
  
  public void addNotification(LicenseNotification ln)
  {
    this.licensingNotifications.add(ln);
  }
  
  public List<LicenseNotification> getLicensingNotifications()
  {
    // Returns the list itself, so callers that add to it bypass addNotification and its effect on
    // the valid flag.
    return this.licensingNotifications;
  }
  
  public boolean hasErrors()
  {
    for (LicenseNotification ln : this.licensingNotifications) {
      if (ln.isError()) {
        return true;
      }
    }
    return false;
  }
  
  public boolean hasOpenSourceNotification()
  {
    for (LicenseNotification ln : this.licensingNotifications) {
      if (ln.isOpenSource()) {
        return true;
      }
    }
    return false;
  }
  
  public boolean containsNotification(LicenseNotification ln)
  {
    for (LicenseNotification n : this.licensingNotifications) {
      if (n.equals(ln)) {
        return true;
      }
    }
    return false;
  }
  
  public LicenseSource2 getSource()
  {
    return this.source;
  }
  
  public String getSourceName()
  {
    return this.source != null ? this.source.name() : "null";
  }
  
  public LicenseType getType()
  {
    return this.licenseType;
  }
  
  public void setType(LicenseType licenseType)
  {
    this.licenseType = licenseType;
  }
  
  public String getTypeName()
  {
    // Needs a non-null type; the constructor starts it at UNLICENSED.
    return this.licenseType.name();
  }
  
  public Platform getPlatform()
  {
    return this.platform;
  }
  
  public void setPlatform(Platform platform)
  {
    this.platform = platform;
  }
  
  public String getPlatformName()
  {
    // A missing platform prints as an empty string; otherwise the constant name is upper-cased,
    // such as SCALA.
    return this.platform != null ? this.platform.name().toUpperCase() : "";
  }
  
  public abstract Calendar getValidUntil();
  
  public abstract Calendar getValidFrom();
  
  public abstract boolean isOpenSource();
  
  protected boolean containsOpenSourceTag(String organisation)
  {
    // Case-sensitive substring search for "[Open-Source]" anywhere in the text; null never
    // matches.
    return (organisation != null) && (organisation.indexOf("[Open-Source]") != -1);
  }
  
  public void logInfo()
  {
    logLicenseInfo(this);
  }
  
  /**
   * Static so any LicenseInfo can be logged; subclass overrides such as
   * RemotingLicenseInfo.getTypeName and getSourceName are what appear in the output.
   */
  public static void logLicenseInfo(LicenseInfo li)
  {
    LOG.info("    License valid? " + li.isValid());
    LOG.info("    License flags: " + li.getPlatformName());
    LOG.info("    License type: " + li.getTypeName());
    LOG.info("    License source: " + li.getSourceName());
    LOG.info("    License valid from: " + CalendarUtil.formatDate(li.getValidFrom()));
    LOG.info("    License valid until: " + CalendarUtil.formatDate(li.getValidUntil()));
  }
  
  @Override
  public String toString()
  {
    ToStringBuilder sb = new ToStringBuilder(this);
    // Covers only the shared fields; DetailedLicenseInfo replaces this with a fuller dump.
    sb.append("valid", this.valid);
    sb.append("platform", this.platform);
    sb.append("source", this.source);
    sb.append("type", this.licenseType);
    return sb.toString();
  }
  
  public String getUid()
  {
    return this.uid;
  }
  
  public void setUid(String uid)
  {
    this.uid = uid;
  }
}
