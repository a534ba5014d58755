/*
 * Application source with no file path, whose content is extracted through AppSourceUtil from the
 * held VirtualSource. It always reports ready.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.TempIntegrationFactory;

class VirtualAppSource implements AppSource {

  private final VirtualSource holder;

  public VirtualAppSource(VirtualSource holder) {
    this.holder = holder;
  }

  @Override
  public void extract(File target) {
    AppSourceUtil.extractResources(holder, target);
  }

  @Override
  public String getPath2() {
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String computeHash() {
    // The hash comes from extracting into a fresh temp folder named with System.nanoTime, running
    // extractWlClsGen as a real deployment does, and hashing the resulting files. The folder is
    // scheduled for deletion whether or not this succeeds.
    File tempDir = null;
    try {
      tempDir =
          TempIntegrationFactory.getInstance().getTempDir("temp" + Long.toString(System.nanoTime()));
      extract(tempDir);
      AppSourceUtil.extractWlClsGen(tempDir);
      return AppSourceUtil.computeHash(RemotingHelper.getHashCodes(tempDir, false));
    } catch (Exception t) {
      AppSourceUtil.logger.error("Computing hash for virtual source {} failed with {} . Returning null", holder, t);
      return null;
    } finally {
      if (tempDir != null && tempDir.exists()) {
        RemotingHelper.scheduleDeletion(tempDir);
      }
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }

  public String toString() {
    return "ServletContext";
  }
}
