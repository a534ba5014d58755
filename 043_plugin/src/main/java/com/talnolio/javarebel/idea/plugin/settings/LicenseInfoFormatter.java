/*
 * Turns the integer license source and license type codes from the licensing status into display
 * labels; any code not listed returns "Unknown license type", for sources too.
 */
package com.talnolio.javarebel.idea.plugin.settings;

public class LicenseInfoFormatter {

  /**
   * Sources 4 and 5 map to the same label.
   */
  public static String translateLicenseSource(int licenseSource) {
    switch(licenseSource) {
      case 0:
        return "No license";
      case 1:
        return "MyJRebel license";
      case 2:
        return "License server v1.x";
      case 3:
        return "License server";
      case 4:
        return "License from file";
      case 5:
        return "License from file";
    }
    return "Unknown license type";
  }

  /**
   * Only codes 0x80 to 0x87 have labels; 0x88, for example, gets the fallback.
   */
  public static String translateLicenseType(int licenseType) {
    switch (licenseType) {
      case 0x80:
        return "Unlicensed";
      case 0x81:
        return "Evaluation license";
      case 0x82:
        return "Personal license";
      case 0x83:
        return "Base license";
      case 0x84:
        return "Enterprise license";
      case 0x85:
        return "Floating License";
      case 0x86:
        return "Dedicated license";
      case 0x87:
        return "Full license";
    }
    return "Unknown license type";
  }
}
