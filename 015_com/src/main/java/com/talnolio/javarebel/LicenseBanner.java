/*
 * Prints the startup license banner through the licensing logger, as a one-line compact form or as
 * a full block with product line, header, report lines, optional footer and extra message between
 * separators. Options are set with the chaining methods useCompact, hideFooter and withMessage
 * before printBanner is called. Header and footer text come from one BannerStrings instance shared
 * by all banners. Each printed line is echoed with a leading space, and text with newlines is
 * split first.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.Internal$CoreVersion;
import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseBanner {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Banner");
  private static final String SEPARATOR = "#############################################################";

  /**
   * Volatile, so a replacement set through setBannerStrings is seen by banners printed on other
   * threads.
   */
  private static volatile BannerStrings bannerStrings = new BannerStrings();

  private final String product;
  private final String version;
  private final String buildInfo;
  private final boolean legacy;
  private boolean compact = false;
  private boolean showFooter = true;
  private String extraMessage = null;

  /**
   * legacy is true when the core version is CORE_JR5; the full banner then shows "Legacy" in place
   * of the product name.
   */
  public LicenseBanner() {
    this(PluginConfig.getProductName(), ConfigSettings.getVersion(), ConfigSettings.getBuildInfo(),
        InternalFactory.getInstance().getCoreVersion() == Internal$CoreVersion.CORE_JR5);
  }

  public LicenseBanner(String product, String version, String buildInfo, boolean legacy) {
    this.product = product;
    this.version = version;
    this.buildInfo = buildInfo;
    this.legacy = legacy;
  }

  public LicenseBanner useCompact() {
    compact = true;
    return this;
  }

  public LicenseBanner hideFooter() {
    showFooter = false;
    return this;
  }

  public static void setBannerStrings(BannerStrings strings) {
    bannerStrings = strings;
  }

  public LicenseBanner withMessage(String message) {
    extraMessage = message;
    return this;
  }

  public void printBanner(LicenseInfo licenseInfo) {
    LOG.info("Now: {}", new Date());
    if (compact) {
      printCompactBanner(licenseInfo);
    }
    else {
      printFullBanner(licenseInfo);
    }
  }

  private void printCompactBanner(LicenseInfo license) {
    printLine(" ### " + product + " " + version + " (" + buildInfo + ") ### ");
    // The discontinued notice is added only for a MYJREBEL license while an app server is present.
    if (license.getSource() == LicenseSource.MYJREBEL && MyJRebelClient.isAppServerPresent())
      printLine(MyJRebelReport.DISCONTINUED_MESSAGE);
  }

  private void printFullBanner(LicenseInfo license) {
    if (RebelLogger.isEnabled()) {
      printLine("Starting logging to file: " + RebelLogger.getDefaultLogFile());
    }
    printSeparator();
    printLine((legacy ? "Legacy" : product) + " Agent " + version + " (" + buildInfo + ")");
    printLine("(c) Copyright Example Vendor AS, Exampleland, Exampletown.");
    printLine(bannerStrings.getHeader());
    // A new report is created on each print, because getLines appends to the report's own list
    // every time it is called.
    printLines(LicenseReport.createReport(license).getLines());
    if (showFooter)
      printLine(bannerStrings.getFooter());
    if (extraMessage != null) {
      printBlankLine();
      printLine(extraMessage);
    }
    printSeparator();
  }

  // Prints the separator between blank lines; with the footer hidden it only goes to the log.
  private void printSeparator() {
    if (showFooter) {
      printBlankLine();
      printLine(SEPARATOR);
      printBlankLine();
    } else {
      LOG.info("");
      LOG.info(SEPARATOR);
      LOG.info("");
    }
  }

  /**
   * A null message prints nothing; these separators always go through printLine, whether or not
   * the footer is hidden.
   */
  public void printNotice(String message) {
    if (message != null) {
      printLine(SEPARATOR);
      printLine("");
      printLine("                    JRebel Notice");
      printLine(message);
      printLine("");
      printLine(SEPARATOR);
    }
  }

  public void printBlankLine() {
    printLine("");
  }

  /**
   * Null becomes an empty line. Text that splits into more than one piece is printed piece by
   * piece through recursive calls. Because split drops trailing empty strings, "Renew your license
   * at:\n" gives one piece and is echoed with its newline intact.
   */
  public void printLine(String message) {
    if (message == null) {
      message = "";
    }

    String[] lines = message.split("\n");
    if (lines.length > 1) {
      printLines(Arrays.asList(lines));
    } else {
      LOG.infoEcho(" " + message);
    }
  }

  public void printLines(List<String> lines) {
    if (lines == null) {
      return;
    }
    for (String line : lines) {
      printLine(line);
    }
  }

}
