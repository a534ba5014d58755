package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stores a property into the user's jrebel.properties; later RebelConf lookups see it.
 */
public class RebelPropertyResolver {

  public static void add(String key, String value) throws IOException {
    synchronized (PropertyResolver.class) {
      Properties properties = PropertyResolver.getFileProperties();
      properties.setProperty(key, value);
      File file = PropertyResolver.getPropertiesFile();
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        properties.store(out, null);
      }
    }
  }
}
