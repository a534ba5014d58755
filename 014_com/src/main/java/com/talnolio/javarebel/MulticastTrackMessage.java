/*
 * Track message for the "multicast" event that collects installation, license, JVM, IDE and user
 * details into properties.
 */
package com.talnolio.javarebel;

public class MulticastTrackMessage extends BaseTrackingMessage {

  public MulticastTrackMessage(LicenseInfo license) {
    super(license);
  }

  @Override
  public String getEvent() {
    return "multicast";
  }

  @Override protected void buildProperties() {
    putProperty("guid", InstallationGuid.getGuid());
    // getIdentity prefers a detailed license's email over the uid, so "uid" may hold an email, and
    // it falls back to "UNKNOWN".
    putProperty("uid", getIdentity());
    // Taken from the specification version of the package holding ActivateMessage;
    // java.lang.Package returns null when no such version is recorded.
    putProperty("jrebel-version", ActivateMessage.class.getPackage().getSpecificationVersion());
    putProperty("jvm-version", System.getProperty("java.version"));
    putProperty("jvm-vendor", System.getProperty("java.vendor"));
    putProperty("ide", ConfigProperties.getString("rebel.env.ide"));
    putProperty("license-type", license.getLicenseTypeName());
    putProperty("license-source", license.getSourceName());
    putProperty("user-name", RebelConfig.getUserName());
    if (license instanceof DetailedLicenseInfo) {
      putProperty("order-id", ((DetailedLicenseInfo) license).getOrderId());
    }
  }

  @Override
  public MessageType getType() {
    return MessageType.TRACK;
  }

}
