package org.zeroturnaround.javarebel.integration.spring.beans;

import org.springframework.beans.JrConfigurationReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.ScannedClassManager;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Scans for components again when a class was added to a directory that classpath scanning of the
 * factory went through, so that new components get registered.
 */
public class BeansRescanner {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  public static void checkRescan(JrDefaultListableBeanFactory bf) {
    ScannedClassManager scm = bf.getBeanFactoryData().getScannedClassManager();
    if (scm.isDirty() && bf.getReloader() != null) {
      log.info("New classes in scanned directories, scanning again for {}", bf.getReloader().getId());
      JrConfigurationReloader.getInstance().runPostProcessor(bf.getReloader(), bf);
    }
  }
}
