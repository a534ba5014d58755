/*
 * Builds the fields of the activate report, filed under TRACK, from the license, the installation
 * GUID, JVM system properties, the IDE setting and the current local time.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivateReport extends AbstractUserReport {

  /**
   * Class whose package specification version gets reported; it is shared by all instances and
   * filled on first use.
   */
  static Class pluginClass;

  public ActivateReport(License session) {
    super(session);
  }

  public String getName() {
    return "activate";
  }

  protected void populate() {
    put("guid", InstallationGuid.getGuid());
    // Unlike getUser, this uses only the identifier and ignores any e-mail.
    put("uid", (session.getIdentifier() != null ? session.getIdentifier() : "UNKNOWN"));

    // own class, resolved once and cached
    Class cls = pluginClass;
    if (cls == null) {
      cls = new ActivateReport[0].getClass().getComponentType();
      pluginClass = cls;
    }

    put("jrebel-version", cls.getPackage().getSpecificationVersion());
    put("jvm-version", System.getProperty("java.version"));
    put("jvm-vendor", System.getProperty("java.vendor"));
    put("ide", ConfigProperties.getString("rebel.env.ide"));
    put("license-type", session.getTypeName());
    put("license-source", session.getSourceName());
    // Local time with no zone and no milliseconds.
    put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

    // When there is no renewal id, order-id is left out rather than set empty.
    if (session.getRenewalId() != null) {
      put("order-id", session.getRenewalId());
    }
  }

  public MessageType getCategory() {
    return MessageType.TRACK;
  }
}
