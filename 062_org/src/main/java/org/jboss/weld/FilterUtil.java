package org.jboss.weld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Filter;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.bootstrap.spi.Scanning;
import org.jboss.weld.metadata.FilterPredicate;
import org.jboss.weld.resources.spi.ResourceLoader;

/**
 * Applies the scan excludes of a beans.xml to class names, as Weld does when it deploys an archive.
 */
public class FilterUtil {

  private FilterUtil() {
  }

  /**
   * The class names that no active exclude filter of the beans.xml matches, in their order.
   */
  public static Collection<String> filterClassNames(Collection<String> classNames, ResourceLoader resourceLoader, BeansXml beansXml) {
    Scanning scanning = beansXml == null ? null : beansXml.getScanning();
    if (scanning == null || scanning.getExcludes() == null || scanning.getExcludes().isEmpty()) {
      return classNames;
    }
    List<FilterPredicate> excludes = new ArrayList<FilterPredicate>();
    for (Metadata<Filter> filter : scanning.getExcludes()) {
      excludes.add(new FilterPredicate(filter, resourceLoader));
    }
    List<String> result = new ArrayList<String>(classNames.size());
    for (String className : classNames) {
      if (!isExcluded(className, excludes)) {
        result.add(className);
      }
    }
    return result;
  }

  private static boolean isExcluded(String className, List<FilterPredicate> excludes) {
    for (FilterPredicate exclude : excludes) {
      if (exclude.test(className)) {
        return true;
      }
    }
    return false;
  }
}
