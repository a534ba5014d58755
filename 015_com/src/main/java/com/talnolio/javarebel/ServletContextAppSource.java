/*
 * Application source with no single file on disk: contents are read through a RebelSourceGroup,
 * copyTo extracts them, and getRootPath is null.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.TempIntegrationFactory;

class ServletContextAppSource implements AppSource {

  private final RebelSourceGroup source;

  public ServletContextAppSource(RebelSourceGroup source) {
    this.source = source;
  }

  @Override
  public void copyTo(File dir) {
    AppSourceUtil.extractTo(source, dir);
  }

  @Override
  public String getRootPath() {
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String computeHash() {
    File tempDir = null;
    try {
      // Each call asks for a temp directory named from the current System.nanoTime value.
      tempDir = TempIntegrationFactory.getInstance().getTempDir("temp" + Long.toString(System.nanoTime()));
      // The group is written to disk and _wl_cls_gen.jar is unpacked into WEB-INF/classes before
      // hashing, so the hash is taken over the extracted file layout.
      copyTo(tempDir);
      AppSourceUtil.extractWlClsGen(tempDir);
      return AppSourceUtil.hashEntries(RemotingHelper.getHashCodes(tempDir, false));
    } catch (IOException e) {
      AppSourceUtil.logger.error("Computing hash for virtual source {} failed with {} . Returning null", source, e);
      return null;
    } finally {
      // The copy is only scheduled for deletion, not removed at once; this runs after success and
      // failure alike.
      if (tempDir != null && tempDir.exists())
        RemotingHelper.scheduleDeletion(tempDir);
    }
  }

  @Override
  public String toString() {
    return "ServletContext";
  }
}
