package com.talnolio.jrebel.conf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the settings files of the wizard.
 */
public final class PropertiesUtil {

  private PropertiesUtil() {
  }

  /** @return the properties of the file, null when the file is absent or cannot be read */
  public static Properties loadProperties(File file) {
    if (file == null || !file.isFile()) {
      return null;
    }
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      Properties props = new Properties();
      props.load(in);
      return props;
    } catch (IOException e) {
      return null;
    } finally {
      closeQuietly(in);
    }
  }

  public static void saveProperties(Properties props, File file) throws IOException {
    File dir = file.getParentFile();
    if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Could not create folder " + dir);
    }
    OutputStream out = new FileOutputStream(file);
    try {
      props.store(out, null);
    } finally {
      closeQuietly(out);
    }
  }

  private static void closeQuietly(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException ignored) {
        // nothing to do
      }
    }
  }
}
