/*
 * Decides whether metrics go to the test environment. It returns true when
 * RebelConf.useTestStorage() is set, or when the licensee organization or email ends with a listed
 * suffix, and it logs each positive decision.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;
import com.talnolio.javarebel.conf.RebelConf;

public final class InHouseMetricsUtil {

  /**
   * Sends test events (or not) to testing environment.
   */
  public static boolean shouldUseInHouseMetrics(SDKLicenseInfo info) {
    // The checks short-circuit left to right; info may be null, and both helpers and the log
    // arguments guard against that.
    if (RebelConf.useTestStorage()
      || licenseeOrganizationIsZT(info)
      || emailDomainContainsZT(info)) {
      LoggerFactory.getLogger("SegmentIO").info("Sending all metrics to the test environment (as organization={}, email={}).",
        info != null ? info.getLicenseeOrganization() : null,
        info != null ? info.getEMail() : null);
      return true;
    }
    return false;
  }

  private static boolean licenseeOrganizationIsZT(SDKLicenseInfo info) {
    // The organization is lowercased and trimmed before the suffix test, so " Foo DemoCorp "
    // becomes "foo democorp" and matches.
    return info != null && info.getLicenseeOrganization() != null
      && endsWithAny(info.getLicenseeOrganization().toLowerCase(Locale.US).trim(),
        "exampleco", "exco.example", "samplesoft", "sample soft", "democorp", "democorp software, inc");
  }

  private static boolean emailDomainContainsZT(SDKLicenseInfo info) {
    // The email is lowercased but not trimmed, so a trailing space defeats the match.
    return info != null && info.getEMail() != null
      && endsWithAny(info.getEMail().toLowerCase(Locale.US),
        "@exampleco.example", "@exco.example", "@samplesoft.example", "@democorp.example");
  }

  private static boolean endsWithAny(String s, String candidate, String ...more) {
    // Matches if s ends with the first candidate or any of the rest.
    return Arrays.stream(more).anyMatch(s::endsWith) || s.endsWith(candidate);
  }

}
