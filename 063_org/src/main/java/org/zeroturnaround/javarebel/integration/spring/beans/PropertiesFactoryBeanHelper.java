package org.zeroturnaround.javarebel.integration.spring.beans;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.PropertyResourceConfigurerHelper;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reads the properties of a PropertiesFactoryBean again when one of its files changed. The new
 * values are copied into the Properties object handed out before, so the beans that hold it see
 * them.
 */
public class PropertiesFactoryBeanHelper {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  /** PropertiesFactoryBean to its PropertyResourceConfigurerHelper.WatchedProperties. */
  private static final Map watched = Collections.synchronizedMap(new WeakHashMap());

  public static boolean checkAndReloadProperties(JrDefaultListableBeanFactory bf) {
    boolean reloaded = false;
    Map factories = bf.getBeansOfType(PropertiesFactoryBean.class, false, false);
    for (Iterator it = factories.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      PropertiesFactoryBean pfb = (PropertiesFactoryBean) e.getValue();
      PropertyResourceConfigurerHelper.WatchedProperties wp = (PropertyResourceConfigurerHelper.WatchedProperties) watched.get(pfb);
      if (wp == null) {
        watched.put(pfb, new PropertyResourceConfigurerHelper.WatchedProperties(pfb, PropertyResourceConfigurerHelper.getLocations(pfb)));
        continue;
      }
      if (wp.checkChanged()) {
        reloaded |= reload((String) e.getKey(), pfb);
      }
    }
    return reloaded;
  }

  private static boolean reload(String beanName, PropertiesFactoryBean pfb) {
    try {
      Properties old = pfb.getObject();
      pfb.afterPropertiesSet();
      Properties fresh = pfb.getObject();
      if (old != null && fresh != null && old != fresh) {
        synchronized (old) {
          old.clear();
          old.putAll(fresh);
        }
      }
      log.info("Reloaded properties of '{}'", beanName);
      return true;
    } catch (IOException e) {
      log.error("Failed to reload properties of '" + beanName + "'", e);
      return false;
    }
  }
}
