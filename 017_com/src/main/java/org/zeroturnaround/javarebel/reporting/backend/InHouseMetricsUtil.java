/*
 * Decides from the license holder whether metrics go to the in-house test environment. When aw.b()
 * is true, the result of aw.c() is returned and the license is not checked. Otherwise a license
 * whose organization or e-mail matches fixed values selects the test environment, and the reason
 * is logged.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.javarebel.aw;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

public final class InHouseMetricsUtil {
  
  public static boolean shouldUseInHouseMetrics(SDKLicenseInfo licenseInfo) {
    if (aw.b()) {
      return aw.c();
    }
    
    // Either match is enough. Both helpers return false for a null license or a null field, so a
    // null licenseInfo yields false.
    if (licenseeOrganizationIsZT(licenseInfo) || emailDomainContainsZT(licenseInfo)) {
      Logger logger = LoggerFactory.getLogger("SegmentIO");
      logger.info("Sending all metrics to the test environment (as organization=" + licenseInfo.getLicenseeOrganization() + ", " + "email=" + licenseInfo.getEMail() + ").");
      
      return true;
    }
    
    return false;
  }
  
  private static boolean licenseeOrganizationIsZT(SDKLicenseInfo licenseInfo) {
    if (licenseInfo == null || licenseInfo.getLicenseeOrganization() == null) {
      return false;
    }
    
    // The organization is lowercased and trimmed before the exact comparison, so " ExampleOrg "
    // matches.
    String org = licenseInfo.getLicenseeOrganization().toLowerCase().trim();
    
    return "exampleorg".equals(org) || "eo.example".equals(org);
  }
  
  private static boolean emailDomainContainsZT(SDKLicenseInfo licenseInfo) {
    if (licenseInfo == null || licenseInfo.getEMail() == null) {
      return false;
    }
    
    // The e-mail test is a lowercase substring check, so the domain matches wherever it appears in
    // the address.
    return licenseInfo.getEMail().toLowerCase().contains("@exampleorg.example");
  }
}
