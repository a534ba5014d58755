package org.zeroturnaround.common.util;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Checks that a path names an agent jar.
 */
public final class AgentValidationUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(AgentValidationUtil.class);

  private static final String AGENT_SPECIFICATION_TITLE = "jrebel";

  private AgentValidationUtil() {
  }

  /**
   * @return whether the file is a jar whose manifest names it the agent.
   */
  public static boolean isValidJRebelPath(File file) {
    if (file == null || !file.isFile())
      return false;
    try {
      return AGENT_SPECIFICATION_TITLE.equals(JarUtil.getJarSpecificationTitle(file));
    }
    catch (Exception e) {
      log.debug("Failed to read the manifest of {}", file, e);
      return false;
    }
  }

  /**
   * Logs a warning if the path names no agent jar.
   *
   * @return whether the path names an agent jar.
   */
  public static boolean validateJRebelPath(String path) {
    boolean valid = path != null && isValidJRebelPath(new File(path));
    if (!valid)
      log.warn("The external agent path '{}' does not point to a valid agent jar", path);
    return valid;
  }
}
