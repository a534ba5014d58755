package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties of the user's jrebel.properties (or the file named by the rebel.properties system
 * property), with system properties taking precedence over the file.
 */
public class PropertySource {

  private static final String PLACEHOLDER_PREFIX = "${";
  private static final String PLACEHOLDER_SUFFIX = "}";

  private final Properties properties = new Properties();

  public PropertySource() {
    try {
      load();
    } catch (IOException e) {
      // An unreadable file gives no properties, as if it were missing.
    }
  }

  /** The file that load reads. */
  private File getFile() {
    String name = System.getProperty(RebelConstants.rebelPropertiesFile);
    if (name != null) {
      return new File(name);
    }
    return new File(MetadataDirectory.getMetadataDir(), RebelConstants.jrebelPropertiesFile);
  }

  /** Re-reads the file, dropping what was loaded before. */
  public void load() throws IOException {
    File file = getFile();
    synchronized (properties) {
      properties.clear();
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          properties.load(in);
        }
      }
    }
  }

  /** Sets a property of the file; null removes it. Written by save. */
  public void setProperty(String key, String value) {
    synchronized (properties) {
      if (value == null) {
        properties.remove(key);
      } else {
        properties.setProperty(key, value);
      }
    }
  }

  /** Writes the file's properties back, with the comment at its top. */
  public void save(String comment) throws IOException {
    File file = getFile();
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    synchronized (properties) {
      try (OutputStream out = new FileOutputStream(file)) {
        properties.store(out, comment);
      }
    }
  }

  public String getProperty(String key) {
    String value = System.getProperty(key);
    return value != null ? value : properties.getProperty(key);
  }

  /** The properties loaded from the file. */
  public Properties getProperties() {
    return properties;
  }

  /**
   * The property value with each ${key} replaced by that key's value; an unknown or unclosed
   * placeholder is kept as it is.
   */
  public String resolveProperty(String key) {
    String value = getProperty(key);
    if (value == null || value.indexOf(PLACEHOLDER_PREFIX) == -1) {
      return value;
    }
    StringBuilder buf = new StringBuilder();
    int last = 0;
    while (true) {
      int start = value.indexOf(PLACEHOLDER_PREFIX, last);
      int end = start == -1 ? -1 : value.indexOf(PLACEHOLDER_SUFFIX, start + PLACEHOLDER_PREFIX.length());
      if (end == -1) {
        buf.append(value.substring(last));
        return buf.toString();
      }
      String name = value.substring(start + PLACEHOLDER_PREFIX.length(), end);
      String replacement = name.equals(key) ? null : getProperty(name);
      buf.append(value, last, start);
      buf.append(replacement != null ? replacement : value.substring(start, end + PLACEHOLDER_SUFFIX.length()));
      last = end + PLACEHOLDER_SUFFIX.length();
    }
  }

  /** The rebel.projectpath.* variables of the file, by key. */
  public Map<String, String> getProjectPathVars() {
    Map<String, String> vars = new HashMap<String, String>();
    for (String name : properties.stringPropertyNames()) {
      if (name.startsWith(RebelConstants.projectPathPrefix)) {
        vars.put(name, properties.getProperty(name));
      }
    }
    return vars;
  }
}
