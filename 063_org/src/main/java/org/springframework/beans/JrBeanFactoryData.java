package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;

/**
 * Reload state that DefaultListableBeanFactoryCBP adds to each bean factory: the monitored XML
 * files, the XML resource being parsed, definitions removed while an XML is parsed again and the
 * scanned class directories.
 */
public class JrBeanFactoryData {

  private volatile long lastXmlCheck;

  /** File or URL of each monitored XML to its XmlBeanDefinitionResource. */
  private final Map monitoredXmls = Collections.synchronizedMap(new LinkedHashMap());

  /** XML resources being parsed, innermost last; entries may be null. */
  private final List resourceStack = new ArrayList();

  private final Map removedBeanDefinitions = Collections.synchronizedMap(new HashMap());

  private final Set untrackedGeneratedBeanNames = Collections.synchronizedSet(new HashSet());

  private final ScannedClassManager scannedClassManager = new ScannedClassManager();

  public long getLastXmlCheck() {
    return lastXmlCheck;
  }

  public void setLastXmlCheck(long lastXmlCheck) {
    this.lastXmlCheck = lastXmlCheck;
  }

  public Map getMonitoredXmls() {
    return monitoredXmls;
  }

  public synchronized void pushResource(XmlBeanDefinitionResource resource) {
    resourceStack.add(resource);
  }

  public synchronized XmlBeanDefinitionResource popResource() {
    return resourceStack.isEmpty() ? null : (XmlBeanDefinitionResource) resourceStack.remove(resourceStack.size() - 1);
  }

  public synchronized XmlBeanDefinitionResource getCurrentResource() {
    return resourceStack.isEmpty() ? null : (XmlBeanDefinitionResource) resourceStack.get(resourceStack.size() - 1);
  }

  public void recordRemovedBeanDefinition(String beanName, BeanDefinition bd) {
    if (bd != null) {
      removedBeanDefinitions.put(beanName, bd);
    }
  }

  public BeanDefinition getRemovedBeanDefinition(String beanName) {
    return (BeanDefinition) removedBeanDefinitions.get(beanName);
  }

  public boolean isUntrackedGeneratedBeanName(String beanName) {
    return untrackedGeneratedBeanNames.contains(beanName);
  }

  public ScannedClassManager getScannedClassManager() {
    return scannedClassManager;
  }
}
