/*
 * TRACK report named multicast that sends the user, GUID, version, JVM, IDE, license type and
 * source, OS user name and order id.
 */
package com.talnolio.javarebel;

public class MulticastUserReport extends AbstractUserReport {

  static Class pluginClass;

  public MulticastUserReport(License session) {
    super(session);
  }

  public String getName() {
    return "multicast";
  }

  protected void populate() {
    put("guid", InstallationGuid.getGuid());
    // Unlike ActivateReport's uid, this prefers the license e-mail over the identifier.
    put("uid", getUser());

    // class resolved once and cached
    Class cls = pluginClass;
    if (cls == null) {
      // Resolves the ActivateReport class, so the version comes from that class's package.
      cls = new ActivateReport[0].getClass().getComponentType();
      pluginClass = cls;
    }

    put("jrebel-version", cls.getPackage().getSpecificationVersion());
    put("jvm-version", System.getProperty("java.version"));
    put("jvm-vendor", System.getProperty("java.vendor"));
    put("ide", ConfigProperties.getString("rebel.env.ide"));
    put("license-type", session.getTypeName());
    put("license-source", session.getSourceName());
    put("user-name", RebelEnvironment.getUserName());

    // When there is no renewal id, order-id is left out.
    if (session.getRenewalId() != null) {
      put("order-id", session.getRenewalId());
    }
  }

  public MessageType getCategory() {
    return MessageType.TRACK;
  }
}
