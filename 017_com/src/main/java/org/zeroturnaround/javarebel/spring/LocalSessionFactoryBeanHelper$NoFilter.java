package org.zeroturnaround.javarebel.spring;

import java.io.File;

/**
 * A path filter that accepts every file; setRoot and clear do nothing.
 */
class LocalSessionFactoryBeanHelper$NoFilter implements LocalSessionFactoryBeanHelper$PathFilter {
	public boolean acceptFile(File f) {
		return true;
	}

  public void setRoot(File root, boolean isRebel) {
  }

  public void clear() {
  }
}
