/*
 * Extends FindResourceClassResourceSource so that paths carrying the loader's resource prefix are
 * looked up without it. A stripped path equal to rebel.xml yields a one-element array from
 * getLocalResource, and every other path goes to the parent's getLocalResources.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

public class WidgetFindResourceClassResourceSource extends FindResourceClassResourceSource {

  public final String resourcePrefix;
  
  public WidgetFindResourceClassResourceSource(ClassLoader cl, String resourcePrefix) {
    super(cl);
    this.resourcePrefix = resourcePrefix;
  }
 
  public Resource[] getLocalResources(String relativePath) {
    relativePath = removeResourcePrefix(relativePath);
    if ("rebel.xml".equals(relativePath)) {
      return new Resource[] {getLocalResource(relativePath)};
    } else {
      return super.getLocalResources(relativePath);
    }
  }
  
  public Resource getLocalResource(String relativePath) {
    return super.getLocalResource(removeResourcePrefix(relativePath));
  }
  
  /**
   * The prefix is removed only when the name starts with it; an empty prefix leaves names as they
   * are. For example, with prefix "mywidget/", "mywidget/rebel.xml" becomes "rebel.xml" and
   * "other/a.xml" is returned unchanged.
   */
  private String removeResourcePrefix(String name) {
    if (!"".equals(resourcePrefix)) {
      if (name.startsWith(resourcePrefix)) {
        int startIndex = name.indexOf(resourcePrefix) + resourcePrefix.length();
        name = name.substring(startIndex);
      }
    }
    return name;
  }
}
