package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

public class LicenseInfoFormatter {
  /**
   * @param licenseSource license source code
   * @return nice string representation of the license source
   */
  public static String translateLicenseSource(int licenseSource) {
    // Code 2 has no case; like any unlisted code, it yields the default text.
    switch (licenseSource) {
      case 0:
        return "No license";
      case 1:
        return "myJRebel license";
      case 3:
        return "License Server";
      case 4:
        return "License from file";
      default:
        return "Unknown license type";
    }
  }

  /**
   * @param licenseType license type code
   * @return nice string representation of the license type
   */
  public static String translateLicenseType(int licenseType) {
    // Only codes 128 to 135 are mapped. Any other value returns the default text rather than
    // throwing.
    switch (licenseType) {
      case 128:
        return "Unlicensed";
      case 129:
        return "Evaluation license";
      case 130:
        return "Personal license";
      case 131:
        return "Base license";
      case 132:
        return "Enterprise license";
      case 133:
        return "Floating License";
      case 134:
        return "Dedicated license";
      case 135:
        return "Full license";
      default:
        return "Unknown license type";
    }
  }
}
