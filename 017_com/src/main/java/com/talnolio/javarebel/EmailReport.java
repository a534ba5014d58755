/*
 * Report with the e-mail of an evaluation license plus identifiers, version and IDE settings; it
 * defines no name or category of its own.
 */
package com.talnolio.javarebel;

public class EmailReport extends UsageReport {

  protected final License session;

  static Class pluginClass;

  public EmailReport(License session) {
    this.session = session;
  }

  protected void populate() {
    // Any license that is not an evaluation aborts populate, and so getData, with
    // LicenseRuntimeException.
    if (!LicenseType.EVALUATION.equals(session.getType())) {
      throw new LicenseRuntimeException(); // only evaluation licenses are reported
    }

    // Throws MissingEmailException when the license has no e-mail.
    put("email", getUser());
    put("uid", (session.getIdentifier() != null ? session.getIdentifier() : "UNKNOWN"));
    put("guid", InstallationGuid.getGuid());

    // own class, resolved once and cached
    Class cls = pluginClass;
    if (cls == null) {
      cls = new EmailReport[0].getClass().getComponentType();
      pluginClass = cls;
    }

    put("jrebel-version", cls.getPackage().getSpecificationVersion());
    put("ide", ConfigProperties.getString("rebel.env.ide"));
    put("ide-product", ConfigProperties.getString("rebel.env.ide.product"));
  }

  /**
   * Unlike AbstractUserReport, this has no fallback to the identifier or to UNKNOWN.
   */
  public String getUser() {
    if (session != null && (session instanceof LicenseData2) && (((LicenseData2)session).getEmail() != null)) {
      return ((LicenseData2)session).getEmail();
    }
    throw new MissingEmailException();
  }

  /**
   * Both getCategory and getName throw, so callers must never ask this report for them.
   */
  public MessageType getCategory() {
    throw new UnsupportedOperationException();
  }

  public String getName() {
    throw new UnsupportedOperationException();
  }
}
