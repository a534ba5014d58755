package org.zeroturnaround.common.args;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Writes the file paths of an argument.
 */
public abstract class ArgFormatter {

  /**
   * Writes paths as they are.
   */
  public static final ArgFormatter ID = new ArgFormatter() {
    public String formatPath(String path) {
      return path;
    }
  };

  /**
   * Puts paths that hold white space in double quotes.
   */
  public static final ArgFormatter QUOTED = new ArgFormatter() {
    public String formatPath(String path) {
      return quote(path);
    }
  };

  /**
   * Writes paths that hold white space by their short (8.3) names on Windows, quoting them where no
   * short name can be had.
   */
  public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter() {
    public String formatPath(String path) {
      if (!needsQuotes(path))
        return path;
      String shortName = shortName(path);
      return shortName != null && !needsQuotes(shortName) ? shortName : quote(path);
    }

    public String formatPaths(String[] paths, String separator) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < paths.length; i++) {
        if (i > 0)
          sb.append(separator);
        String shortName = needsQuotes(paths[i]) ? shortName(paths[i]) : paths[i];
        sb.append(shortName != null ? shortName : paths[i]);
      }
      return needsQuotes(sb.toString()) ? quote(sb.toString()) : sb.toString();
    }
  };

  public abstract String formatPath(String path);

  /**
   * Writes a list of paths joined by the separator.
   */
  public String formatPaths(String[] paths, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < paths.length; i++) {
      if (i > 0)
        sb.append(separator);
      sb.append(paths[i]);
    }
    return formatPath(sb.toString());
  }

  static boolean needsQuotes(String path) {
    for (int i = 0; i < path.length(); i++) {
      if (Character.isWhitespace(path.charAt(i)))
        return true;
    }
    return false;
  }

  static String quote(String path) {
    if (!needsQuotes(path) || (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")))
      return path;
    return "\"" + path + "\"";
  }

  /**
   * @return the short name of an existing file on Windows, or <code>null</code>.
   */
  static String shortName(String path) {
    if (File.separatorChar != '\\' || !new File(path).exists())
      return null;
    try {
      Process p = new ProcessBuilder("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI").redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
      try {
        String line = reader.readLine();
        return p.waitFor() == 0 && line != null && line.trim().length() > 0 ? line.trim() : null;
      }
      finally {
        reader.close();
      }
    }
    catch (Exception e) {
      return null;
    }
  }
}
