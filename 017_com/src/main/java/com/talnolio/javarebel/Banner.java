/*
 * Writes a license banner through the JRebel logger: show prints a timestamp and a header, then
 * the lines that LicenseBanner.create builds for the given license, then a footer with any pending
 * update message. Output goes through printLine, which splits multi-line text and then either
 * echoes to System.out plus logger.info when verbose is set, or calls logger.infoEcho and, when
 * captureOutput is on, appends the line to a buffer. A static BannerListener gets onHeader after
 * the header and, for remote banners only, onStart before the footer. All settings are static and
 * shared by every caller.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Banner {
	
	private static final Logger logger = LoggerFactory.getInstance().prefix("Banner");
	/**
	 * When true, printLine writes to System.out and logger.info; otherwise it uses infoEcho and
	 * may append to the capture buffer.
	 */
	private static boolean verbose = false;
	private static BannerListener listener = new BannerListener();
  /**
   * Printed in the footer, after a blank line, only when non-null.
   */
  private static String updateMessage;

  public static void setVerbose(boolean verbose) {
		Banner.verbose = verbose;
	}
	
	public static void setListener(BannerListener listener) {
	  Banner.listener = listener;
  }
	
	public static void show(License license, boolean remote, boolean console) {
	  // get content lines
	  LicenseBanner reporter = LicenseBanner.create(license);
	  
	  printHeader(remote, console);
	  
    // print content lines
	  printLines(reporter.getLines());
	  
	  // onStart fires after the content lines and before the footer, and only for remote banners.
	  if (remote) {
	    listener.onStart();
	  }
	  
	  printFooter(remote);
	}

  /**
   * Print header part.
   */
  private static void printHeader(boolean remote, boolean console) {

    printTimestamp();

    String version = LicensingSettings.getImplementationVersion();
    // Remote banners draw the frame with printLine, so it also reaches System.out or the capture
    // buffer; local banners write the frame straight to logger.info and bypass both.
    if (remote) {
        blankLine();
        printLine("#############################################################");
        blankLine();
    } else {
        logger.info("");
        logger.info("#############################################################");
        logger.info("");
    }

    printLine(" " + LicensingSettings.getImplementationTitle() + " " + 
            LicensingSettings.getSpecificationVersion() + " (" + version + ")");

    if (console) {
        printLine(" (c) Copyright Example Software.");
    }
    
    // Subscribers are notified only after the title line has been printed.
    listener.onHeader();
  }

  private static void printFooter(boolean remote) {
    printUpdate();
    
    if (remote) {
        blankLine();
        printLine("#############################################################");
        blankLine();
    } else {
        logger.info("");
        logger.info("#############################################################");
        logger.info("");
    }
  }

  private static void printUpdate() {
      if (updateMessage != null) {
          blankLine();
          printLine(updateMessage);
      }
  }

  private static void printTimestamp() {
    java.util.Date date = new Date();
    
    logger.info("Now: {}", date);
  }
  
  /**
   * Prints an update notice.
   */
  public static void showUpdate(String info) {
      if (info != null) {
          printLine("#############################################################");
          printLine("");

          printLine("                    JREBEL UPDATE");
          printLine(info);

          printLine("");
          printLine("#############################################################");
      }
  }
  
	/**
	 * Prints blank line
	 */
	public static void blankLine() {
		printLine("");
	}

	/**
	 * Prints a line; multi-line text is printed line by line
	 */
	public static void printLine(String s) {
	  // Splitting lets printLines call back into printLine once per piece, and a string without a
	  // newline falls through as one part. String.split drops trailing empty pieces, so "a\nb"
	  // becomes two calls, while "a\n" yields one part and is printed whole, newline included. A
	  // null s throws NullPointerException here.
	  String[] parts = s.split("\n");
	  if (parts.length > 1) {
	    printLines(ArrayUtil.toList(parts));
	    return;
	  }

	  // echo lines to System.out when verbose
		if (verbose) {
			System.out.println(s);
			logger.info(s);
		} else {
			logger.infoEcho(s);
			// Lines are captured only in the non-verbose branch and only while captureOutput is
			// true.
			if (captureOutput && captured != null) {
			  captured.append(s).append("\n");
			}
		}
	}  
	
  private static StringBuffer captured = new StringBuffer();
  public static boolean captureOutput = false;
	
	/**
	 * Prints each of the given lines
	 */
	public static void printLines(List messages) {
	  for (Iterator it = messages.iterator(); it.hasNext();) {
      String msg = (String) it.next();
      printLine(msg);
    }
	}
}
