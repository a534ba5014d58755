package com.talnolio.jrebel.conf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fills in the installation-specific values of the wizard's guide pages: ${jrebel.home} (the
 * installation folder), ${jrebel.jar} (the agent jar) and ${jrebel.user.home} (the user's JRebel
 * folder as the user would write it). Other text is passed through unchanged.
 */
public final class VariableUtil {

  private static final String ENCODING = "UTF-8";

  private VariableUtil() {
  }

  public static String parseText(String text) {
    return text
        .replace("${jrebel.home}", RebelUtil.getInstallDir().getAbsolutePath())
        .replace("${jrebel.jar}", RebelUtil.getJRebelJar().getAbsolutePath())
        .replace("${jrebel.user.home}", RebelUtil.getUserHomeJRebelPathDescription());
  }

  /**
   * Reads the whole page and closes the stream.
   */
  public static InputStream parseText(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1;) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    return new ByteArrayInputStream(parseText(out.toString(ENCODING)).getBytes(ENCODING));
  }
}
