/*
 * Prints the startup banner through the licensing logger. printBanner chooses between a one-line
 * compact form and a full block made of separators, the version line, the notices, the license
 * report lines and an optional extra line. The fluent setters useCompactMode, disableConsoleEcho
 * and withExtraLine change instance flags, so they must be called before printBanner to have any
 * effect. The notice provider is one static value shared by all banners. Every visible line ends
 * in printLine, which splits multi-line text and echoes each line with a leading space.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class Banner {

  private final static LicensingLogger LOG = LicensingLoggerFactory.getInstance("Banner");

  private static final String BANNER_LINE = "#############################################################";

  /**
   * Static and volatile, so a provider set through setNotices is seen by banners printed on any
   * thread.
   */
  private static volatile BannerNotices notices = new BannerNotices();

  private final String productName;
  private final String version;
  private final String revision;

  private boolean compactMode = false;
  private boolean echoToConsole = true;
  private String extraLine = null;

  /**
   * Takes the name, specification version and implementation version from PluginConfig as product
   * name, version and revision.
   */
  public Banner() {
    this(
        PluginConfig.getImplementationTitle(),
        PluginConfig.getSpecificationVersion(),
        PluginConfig.getImplementationVersion()
    );
  }

  public Banner(String name, String version, String revision) {
    this.productName = name;
    this.version = version;
    this.revision = revision;
  }

  public Banner useCompactMode() {
    this.compactMode = true;
    return this;
  }

  public Banner disableConsoleEcho() {
    this.echoToConsole = false;
    return this;
  }

  public static void setNotices(BannerNotices notices) {
    Banner.notices = notices;
  }

  public Banner withExtraLine(String extraLine) {
    this.extraLine = extraLine;
    return this;
  }

  public void printBanner(LicenseInfo licenseInfo) {
    LOG.info("Now: {}", new Date());
    if (compactMode) {
      printCompactBanner(licenseInfo);
    } else {
      printFullBanner(licenseInfo);
    }
  }

  private void printCompactBanner(LicenseInfo licenseInfo) {
    printLine(" ### " + this.productName + " " + version + " (" + revision + ") ### ");
  }

  private void printFullBanner(LicenseInfo licenseInfo) {
    // The log file line is printed before the first separator, so it sits above the banner block.
    if (Logger2.isLoggingEnabled()) {
      printLine("Starting logging to file: " + Logger2.getLogFile());
    }
    printSeparator();
    printLine(productName + " Agent " + version + " (" + revision + ")");
    // The end year is the first four characters of the implementation version, as worked out by
    // getShortVersion.
    printLine(String.format("(c) Copyright 2007-%s %s", getShortVersion(), "Acme Tooling Corp."));
    printLine(notices.getFooter());
    printLines(LicenseReport.create(licenseInfo).getLines());
    // The header from the notices is shown only when console echo is on, while the footer is
    // always printed.
    if (echoToConsole) {
      printLine(notices.getHeader());
    }
    if (extraLine != null) {
      printBlankLine();
      printLine(extraLine);
    }

    printSeparator();
  }

  /**
   * Uses the implementation version and falls back to the specification version when that reads
   * "Unknown". For example, a value of "2024.1.0" gives "2024".
   */
  private String getShortVersion() {
    String buildDate = PluginConfig.getImplementationVersion();
    if ("Unknown".equals(buildDate)) {
      buildDate = version;
    }
    return buildDate.substring(0, 4);
  }

  /**
   * With echo on, the separator goes through printLine, which echoes it. Otherwise it goes to
   * plain LOG.info calls, so it lands only in the log.
   */
  private void printSeparator() {
    if (echoToConsole) {
      printBlankLine(); printLine(BANNER_LINE); printBlankLine();
    } else {
      LOG.info("");
      LOG.info(BANNER_LINE);
      LOG.info("");
    }
  }

  /**
   * A null message prints nothing, not even the frame.
   */
  public void printNotice(String msg) {
    if (msg != null) {
      printLine("#############################################################");
      printLine("");
      printLine("                    JRebel Notice");
      printLine(msg);
      printLine("");
      printLine("#############################################################");
    }
  }

  public void printBlankLine() {
    printLine("");
  }

  /**
   * Null prints as a blank line. Text that contains "\n" is split and each part is printed again,
   * and since the parts hold no newline this recursion stops one level deep. String.split drops
   * trailing empty parts, so "a\n" yields a single element and takes the else branch with its
   * newline still in it.
   */
  public void printLine(String text) {
    if (text == null) text = "";
    String[] lines = text.split("\n");
    if (lines.length > 1) {
      printLines(Arrays.asList(lines));
    } else {
      LOG.infoEcho(" " + text);
    }
  }

  /**
   * A null list is ignored.
   */
  public void printLines(List<String> lines) {
    if (lines == null) {
      return;
    }
    for (String line : lines) {
      printLine(line);
    }
  }
}
