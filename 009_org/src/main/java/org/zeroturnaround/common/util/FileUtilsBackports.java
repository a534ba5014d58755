/*
 * On any OS but Windows, runs chmod u+x on the file's absolute path through SafeExec; an
 * IOException is logged and not thrown, and nothing is done on Windows.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileUtilsBackports {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileUtilsBackports.class);

  public static void setExecutable(File file, boolean executable) {
    try {
      if (!EnvironmentUtil.isWindows()) {
        SafeExec.execute("chmod", "u+x", file.getAbsolutePath());
      }
    } catch (IOException e) {
      log.error(e);
    }
  }
}
