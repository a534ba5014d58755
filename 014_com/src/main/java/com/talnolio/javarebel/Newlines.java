package com.talnolio.javarebel;

import java.io.File;
import java.util.Locale;

/**
 * Platform text and path conventions: line and list separators, and the operating system family.
 */
public final class Newlines {

  /** The platform line separator, for text written to files and reports. */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /** A single newline character, for text built and split in memory. */
  public static final String NEWLINE = "\n";

  /** Separates the entries of a path list setting, as in a class path. */
  public static final String LIST_SEPARATOR = File.pathSeparator;

  public static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");

  /** Unix-like systems (Linux, macOS, Solaris, ...), which use '/' in file paths. */
  public static final boolean isUnix = !IS_WINDOWS && File.separatorChar == '/';

  private Newlines() {
  }
}
