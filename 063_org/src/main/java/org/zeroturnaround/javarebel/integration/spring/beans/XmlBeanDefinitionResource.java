package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * One monitored Spring XML file: the reader that loaded it, its time stamp and the bean names that
 * were generated while it was parsed.
 */
public class XmlBeanDefinitionResource {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final BeanDefinitionReader reader;
  private final Resource resource;
  private final org.zeroturnaround.javarebel.Resource monitored;
  private final List generatedNames = new ArrayList();

  private long lastModified;
  private volatile boolean scheduled;
  private int securityChainPosition = -1;

  public XmlBeanDefinitionResource(BeanDefinitionReader reader, Resource resource, org.zeroturnaround.javarebel.Resource monitored) {
    this.reader = reader;
    this.resource = resource;
    this.monitored = monitored;
    this.lastModified = monitored.lastModified();
  }

  /**
   * Makes the next checkAndReload read the file again even if it did not change.
   */
  public void scheduleForReloading() {
    scheduled = true;
  }

  /**
   * Loads the bean definitions of the file again when it changed or was scheduled; true if it did.
   */
  public synchronized boolean checkAndReload() {
    long modified = monitored.lastModified();
    if (!scheduled && modified == lastModified) {
      return false;
    }
    scheduled = false;
    lastModified = modified;
    log.infoEcho("Reloading Spring bean definitions in '{}'.", new Object[] { resource });
    try {
      reader.loadBeanDefinitions(resource);
    } catch (RuntimeException e) {
      log.errorEcho("Failed to reload Spring bean definitions in '" + resource + "'", e);
    }
    return true;
  }

  public List getGeneratedNames() {
    return generatedNames;
  }

  public void setSecurityChainPosition(int securityChainPosition) {
    this.securityChainPosition = securityChainPosition;
  }

  public String toString() {
    return String.valueOf(resource);
  }
}
