/*
 * Holds the fixed web addresses shown to users and builds the variants that depend on licence or
 * IDE context. The trial-extension link appends the licence's email, uid and guid as encoded query
 * parameters, and the buy link reuses that same query string on a different base. Context-specific
 * pages are chosen by switching on an IDEContextType or Product constant, and browse opens any of
 * them while ignoring failures.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.javarebel.reporting.EclipseOptimizerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

/**
 * Maintains URLs that are shown to the user in browser.
 * 
 *
 */
public class WebLink {

  //
  // Internet site links
  //

  public static final String JREBEL_EULA = "http://vendor.example/software/eula/";
  /**
   * Public constants may be read directly; the private ones below are reached only through the
   * builder methods.
   */
  public static final String JREBEL_RENEW_LICENSE = "http://vendor.example/software/jrebel/buy/";
  public static final String LICENSE_SERVER_GETTING_STARTED = "http://manuals.vendor.example/license-server/getting-started.html";
  public static final String JREBEL_DEMO_VIDEO_ECLIPSE = "http://vendor.example/software/jrebel/quickstart/eclipse/#!/jrebel-demo-video";
  private static final String JREBEL_EXTEND_TRIAL = "http://vendor.example/software/jrebel/trial-ended/";
  private static final String JREBEL_ONLINE_REGISTRATION = "https://headless.vendor.example/public/api/registrations/add-jrebel-evaluation.php";
  private static final String JREBEL_OFFLINE_REGISTRATION = "http://vendor.example/software/jrebel/offline-registration/";
  
  /**
   * Quick-start pages returned by both getWhatNextLink overloads.
   */
  private static final String WHATS_NEXT_ECLIPSE = "http://vendor.example/software/jrebel/quickstart/eclipse/#server-configuration";
  private static final String WHATS_NEXT_MYECLIPSE = "http://vendor.example/software/jrebel/quickstart/myeclipse/#server-configuration";
  private static final String WHATS_NEXT_RAD = "http://vendor.example/software/jrebel/quickstart/rad/#server-configuration";
  private static final String WHATS_NEXT_INTELLIJ = "http://vendor.example/software/jrebel/quickstart/intellij/#server-configuration";
  private static final String WHATS_NEXT_NETBEANS = "http://vendor.example/software/jrebel/quickstart/netbeans/#server-configuration";
  private static final String WHATS_NEXT_JDEVELOPER = "http://vendor.example/software/jrebel/quickstart/jdeveloper/#server-configuration";
  private static final String WHATS_NEXT_STANDALONE = "http://vendor.example/software/jrebel/quickstart/standalone/#server-configuration";
  
  /**
   * General offline page, used by getOfflineLicenseServerLink for contexts without a dedicated
   * section.
   */
  private static final String LICENSE_SERVER_OFFLINE = "http://manuals.vendor.example/license-server/faq.html#how-can-i-use-jrebel-offline-with-license-server-licensing";
  private static final String LICENSE_SERVER_OFFLINE_STANDALONE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-standalone-configuration";
  private static final String LICENSE_SERVER_OFFLINE_ECLIPSE = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-eclipse";
  private static final String LICENSE_SERVER_OFFLINE_INTELLIJ = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-intellij-idea";
  private static final String LICENSE_SERVER_OFFLINE_NETBEANS = "http://manuals.vendor.example/license-server/jrebel-configuration.html#offline-tokens-with-netbeans";

  //
  // *** BROWSE ***
  //
  
  public static void browse(String url) {
    // Errors from parsing or opening the address are swallowed, so a failed browse gives the user
    // no feedback.
    SystemUtils.silentBrowseLink(url);
  }

  //
  // *** EXTEND TRIAL, OFFLINE, WHAT'S NEXT + LICENSE SERVER ***
  //
  
  public static String getJrebelExtendTrialLink(LicensingStatus status) {
    // Without a licence there are no parameters to add, so the bare page is returned.
    if (status == null || status.license == null) {
      return JREBEL_EXTEND_TRIAL;
    }

    try {
      StringBuilder sb = new StringBuilder(JREBEL_EXTEND_TRIAL);
      // Parameters are appended in the fixed order email, uid, guid; a uid of x y/z is sent as
      // x+y%2Fz.
      sb.append("?email=" + encode(status.license.getEMail()));
      sb.append("&uid=" + encode(status.license.getUid()));
      sb.append("&guid=" + encode(status.license.getGuid()));
      return sb.toString();
    } catch (Exception e) {
      return JREBEL_EXTEND_TRIAL;
    }
  }
  
  /** The buy page, with the same licence parameters as the trial-extension link. */
  public static String getJrebelBuyALicenseLink(LicensingStatus status) {
    // Every result of the trial method starts with the trial base, so cutting that prefix leaves
    // only the query string, or nothing for a bare result, which is then put on the buy base.
    return JREBEL_RENEW_LICENSE + getJrebelExtendTrialLink(status).substring(JREBEL_EXTEND_TRIAL.length());
  }

  private static String encode(String param) throws UnsupportedEncodingException {
    // A missing field is sent as the literal UNKNOWN rather than omitted; UTF-8 is always
    // available, so the checked exception is not expected.
    return param != null ? URLEncoder.encode(param, "UTF-8") : "UNKNOWN";
  }
  
  public static String getOfflineRegistrationLink(IDEContextType ideContext) {
    // A detected optimizer overrides the IDE context entirely; otherwise ideContext must not be
    // null, since switching on a null enum throws NullPointerException.
    if (EclipseOptimizerUtil.getEclipseOptimizerVersion() != null) {
      return  JREBEL_OFFLINE_REGISTRATION + "?source=optimizer";
    }
    switch (ideContext) {
      case ECLIPSE:
        return JREBEL_OFFLINE_REGISTRATION + "?source=eclipse-config";
      case IDEA:
        return JREBEL_OFFLINE_REGISTRATION + "?source=intellij-config";
      case NETBEANS:
        return JREBEL_OFFLINE_REGISTRATION + "?source=netbeans-config";
      case STANDALONE:
        return JREBEL_OFFLINE_REGISTRATION + "?source=ConfigurationWizard";
      default:
        // Unlisted contexts use the constant's name as the source, e.g. JDEVELOPER gives
        // ?source=JDEVELOPER.
        return JREBEL_OFFLINE_REGISTRATION + "?source=" + ideContext.name();
    }
  }

  public static String getWhatNextLink(IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return WHATS_NEXT_ECLIPSE;
      case IDEA:
        return WHATS_NEXT_INTELLIJ;
      case NETBEANS:
        return WHATS_NEXT_NETBEANS;
      case STANDALONE:
        return WHATS_NEXT_STANDALONE;
      case JDEVELOPER:
        return WHATS_NEXT_JDEVELOPER;
      case MYECLIPSE:
        return WHATS_NEXT_MYECLIPSE;
      case RAD:
        return WHATS_NEXT_RAD;
      default:
        // Callers must handle null for contexts without a quick-start page.
        return null;
    }
  }

  /**
   * The same links keyed by the client's product; products without a page give null.
   */
  public static String getWhatNextLink(Product product) {
    switch (product) {
      case ECLIPSE:
        return WHATS_NEXT_ECLIPSE;
      case INTELLIJ:
        return WHATS_NEXT_INTELLIJ;
      case NETBEANS:
        return WHATS_NEXT_NETBEANS;
      case STANDALONE:
        return WHATS_NEXT_STANDALONE;
      case JDEVELOPER:
        return WHATS_NEXT_JDEVELOPER;
      default:
        return null;
    }
  }

  public static String getOfflineLicenseServerLink(IDEContextType ideContext) {
    switch (ideContext) {
      case ECLIPSE:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case IDEA:
        return LICENSE_SERVER_OFFLINE_INTELLIJ;
      case NETBEANS:
        return LICENSE_SERVER_OFFLINE_NETBEANS;
      case STANDALONE:
        return LICENSE_SERVER_OFFLINE_STANDALONE;
      case MYECLIPSE:
        // MYECLIPSE and RAD share the ECLIPSE section and unlisted contexts get the general page,
        // so a non-null context never yields null.
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      case RAD:
        return LICENSE_SERVER_OFFLINE_ECLIPSE;
      default:
        return LICENSE_SERVER_OFFLINE;
    }
  }
  
}
