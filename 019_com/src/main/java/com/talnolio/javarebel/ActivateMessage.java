/*
 * Builds the "activate" track event for one license activation. It records the installation guid,
 * the user uid (or UNKNOWN), this package's specification version, JVM version and vendor, and the
 * configured IDE. It also records license type and source, and the order id only when the settings
 * are a StandardLicense. Message.getProperties fills these the first time the properties are
 * requested.
 */
package com.talnolio.javarebel;

public class ActivateMessage extends UserMessage {

  public ActivateMessage(AgentSettings settings) {
    super(settings);
  }

  @Override
  public String getEventName() {
    return "activate";
  }

  @Override
  protected void addProperties() {

    putProperty("guid", InstallationInfo.getGuid());
    putProperty("uid", user.getUid() != null ? user
        .getUid() : "UNKNOWN");

    putProperty("jrebel-version", ActivateMessage.class.getPackage().getSpecificationVersion());

    putProperty("jvm-version", System.getProperty("java.version"));
    putProperty("jvm-vendor", System.getProperty("java.vendor"));

    putProperty("ide", RebelProperties.getProperty("rebel.env.ide"));

    putProperty("license-type", user.getLicenseType());
    putProperty("license-source", user.getLicenseSource());

    if (user instanceof StandardLicense) {
      putProperty("order-id", ((StandardLicense) user).getOrderId());
    }
  }

  public MessageType getType() {
    return MessageType.TRACK;
  }
}
