package org.springframework.beans;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyResourceConfigurer;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderSupport;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Remembers the property files of each PropertyResourceConfigurer that has post-processed a
 * factory (PropertyResourceConfigurerCBP reports them), and applies the configurers again when one
 * of their files changed.
 */
public class PropertyResourceConfigurerHelper {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /** Bean factory to the list of its WatchedProperties. */
  private static final Map configurers = Collections.synchronizedMap(new WeakHashMap());

  public static void registerPropertiesResources(PropertyResourceConfigurer prc, ConfigurableListableBeanFactory bf) {
    synchronized (configurers) {
      List list = (List) configurers.get(bf);
      if (list == null) {
        configurers.put(bf, list = new ArrayList());
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
        if (((WatchedProperties) it.next()).owner == prc) {
          return;
        }
      }
      list.add(new WatchedProperties(prc, getLocations(prc)));
    }
  }

  /**
   * True when a property file of a configurer of this factory changed since it was last checked.
   * The configurers replaced the placeholders of the definitions they processed, so the monitored
   * XML files are then scheduled to be read again and processed with the new values.
   */
  public static boolean checkAndReloadProperties(ConfigurableListableBeanFactory bf) {
    boolean changed = false;
    Object[] watched = getConfigurers(bf);
    for (int i = 0; i < watched.length; i++) {
      changed |= ((WatchedProperties) watched[i]).checkChanged();
    }
    if (changed && bf instanceof JrDefaultListableBeanFactory) {
      Object[] xmls = ((JrDefaultListableBeanFactory) bf).getBeanFactoryData().getMonitoredXmls().values().toArray();
      for (int i = 0; i < xmls.length; i++) {
        ((XmlBeanDefinitionResource) xmls[i]).scheduleForReloading();
      }
    }
    return changed;
  }

  /**
   * Drops the string value resolvers that the registered configurers added to the factory, so that
   * the resolvers added when they run again are the only ones.
   */
  public static void cleanValueResolverCache(ConfigurableListableBeanFactory bf) {
    Object[] watched = getConfigurers(bf);
    if (watched.length == 0 || !(bf instanceof AbstractBeanFactory)) {
      return;
    }
    try {
      Field f = AbstractBeanFactory.class.getDeclaredField("embeddedValueResolvers");
      f.setAccessible(true);
      List resolvers = (List) f.get(bf);
      // The list may be copy-on-write, whose iterator cannot remove.
      List stale = new ArrayList();
      for (Iterator it = resolvers.iterator(); it.hasNext();) {
        Object resolver = it.next();
        for (int i = 0; i < watched.length; i++) {
          if (isDeclaredIn(resolver.getClass().getName(), ((WatchedProperties) watched[i]).owner.getClass())) {
            stale.add(resolver);
            break;
          }
        }
      }
      resolvers.removeAll(stale);
    } catch (Exception e) {
      log.warn("Failed to clean value resolvers of " + MiscUtil.identityToString(bf) + ": " + e);
    }
  }

  /**
   * Runs each configurer again with freshly read properties; if that fails, it runs once more with
   * the properties it last applied.
   */
  public static void reprocessPropertyConfigurers(ConfigurableListableBeanFactory bf) {
    Object[] watched = getConfigurers(bf);
    for (int i = 0; i < watched.length; i++) {
      PropertyResourceConfigurer prc = (PropertyResourceConfigurer) ((WatchedProperties) watched[i]).owner;
      String id = MiscUtil.identityToString(prc);
      log.info("Reprocessing property configurer {}", id);
      MonitorUtil.enter("reload-properties-" + id);
      try {
        prc.postProcessBeanFactory(bf);
      } catch (RuntimeException e) {
        log.error("Reloading properties of " + id + " failed, keeping the previous ones", e);
        MonitorUtil.enter("reload-properties-failed-" + id);
        try {
          prc.postProcessBeanFactory(bf);
        } finally {
          MonitorUtil.exit("reload-properties-failed-" + id);
        }
      } finally {
        MonitorUtil.exit("reload-properties-" + id);
      }
    }
  }

  /**
   * The property file locations of a loader, or an empty array when it has none.
   */
  public static Resource[] getLocations(PropertiesLoaderSupport loader) {
    try {
      Field f = PropertiesLoaderSupport.class.getDeclaredField("locations");
      f.setAccessible(true);
      Resource[] locations = (Resource[]) f.get(loader);
      return locations != null ? locations : new Resource[0];
    } catch (Exception e) {
      return new Resource[0];
    }
  }

  private static Object[] getConfigurers(ConfigurableListableBeanFactory bf) {
    List list = (List) configurers.get(bf);
    if (list == null) {
      return new Object[0];
    }
    synchronized (configurers) {
      return list.toArray();
    }
  }

  private static boolean isDeclaredIn(String className, Class klass) {
    for (Class c = klass; c != null && c != Object.class; c = c.getSuperclass()) {
      if (className.startsWith(c.getName() + "$")) {
        return true;
      }
    }
    return false;
  }

  /**
   * An object that read properties from files, with the file times it last saw.
   */
  public static class WatchedProperties {
    final Object owner;
    private final Resource[] locations;
    private final long[] lastModified;

    public WatchedProperties(Object owner, Resource[] locations) {
      this.owner = owner;
      this.locations = locations;
      this.lastModified = new long[locations.length];
      for (int i = 0; i < locations.length; i++) {
        lastModified[i] = lastModified(locations[i]);
      }
    }

    public synchronized boolean checkChanged() {
      boolean changed = false;
      for (int i = 0; i < locations.length; i++) {
        long t = lastModified(locations[i]);
        if (t != lastModified[i]) {
          log.info("Properties file changed: {}", locations[i]);
          lastModified[i] = t;
          changed = true;
        }
      }
      return changed;
    }

    private static long lastModified(Resource res) {
      try {
        return res.lastModified();
      } catch (Exception e) {
        return 0;
      }
    }
  }
}
