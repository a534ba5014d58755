package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.StatisticsCollector;

/**
 * Implementation of the {@link StatisticsCollector} SDK entry point, loaded by name by
 * StatisticsCollectorFactory. Items are kept by type and handed to the listeners of that type.
 */
public class SDKStatisticsCollectorImpl implements StatisticsCollector {

  private static final String PROPERTY_TYPE = "property";
  /** Framework items are property items under this prefix (see TechStackMessage). */
  private static final String FRAMEWORK_PREFIX = "frameworks.";

  private final Map<String, Map<String, String>> itemsByType = new HashMap<String, Map<String, String>>();
  private final List<ItemAddedListener> listeners = new CopyOnWriteArrayList<ItemAddedListener>();
  private final List<RedeployStatisticsListener> redeployListeners = new CopyOnWriteArrayList<RedeployStatisticsListener>();
  private final Map<ClassLoader, String> modulesByLoader = Collections.synchronizedMap(new WeakHashMap<ClassLoader, String>());

  public void addStatisticsItem(String type, String key, String value) {
    addStatisticsItems(type, Collections.singletonMap(key, value));
  }

  public void addStatisticsItems(String type, Map<String, String> values) {
    synchronized (itemsByType) {
      Map<String, String> items = itemsByType.get(type);
      if (items == null) {
        items = new HashMap<String, String>();
        itemsByType.put(type, items);
      }
      items.putAll(values);
    }
    for (ItemAddedListener listener : listeners) {
      if (!type.equals(listener.getType())) {
        continue;
      }
      if (listener instanceof BulkItemAddedListener) {
        ((BulkItemAddedListener) listener).itemsAdded(values);
      } else {
        for (Map.Entry<String, String> e : values.entrySet()) {
          listener.itemAdded(e.getKey(), e.getValue());
        }
      }
    }
  }

  public void addFrameworkStatisticsItem(String framework, String value) {
    addPropertyStatisticsItem(FRAMEWORK_PREFIX + framework, value);
  }

  /**
   * Kept only when there is no earlier value or the comparator orders the new value after it.
   */
  public void addFrameworkStatisticsItem(String framework, String value, Comparator<String> c) {
    String old = getFrameworkItem(framework);
    if (old == null || c.compare(value, old) > 0) {
      addFrameworkStatisticsItem(framework, value);
    }
  }

  public void addPropertyStatisticsItem(String propertyName, String value) {
    addStatisticsItem(PROPERTY_TYPE, propertyName, value);
  }

  public Map<String, String> getAllPropertyItems() {
    synchronized (itemsByType) {
      Map<String, String> items = itemsByType.get(PROPERTY_TYPE);
      return items == null ? new HashMap<String, String>() : new HashMap<String, String>(items);
    }
  }

  public String getFrameworkItem(String codeRef) {
    return getAllPropertyItems().get(FRAMEWORK_PREFIX + codeRef);
  }

  public void addItemAddedListener(ItemAddedListener listener) {
    listeners.add(listener);
  }

  public void removeItemAddedListener(ItemAddedListener listener) {
    listeners.remove(listener);
  }

  public void registerClassloaderForModule(ClassLoader loader, String path) {
    modulesByLoader.put(loader, path);
  }

  public String getModuleForClassloader(ClassLoader loader) {
    return modulesByLoader.get(loader);
  }

  public void addRedeployStatisticsObserver(RedeployStatisticsListener observer) {
    redeployListeners.add(observer);
  }

  /**
   * Each observer hears of one redeploy, with the turnaround time of the rebel.stats.time setting.
   */
  public void notifyRedeployStatisticsObservers() {
    RedeployStatisticsEvent event = new RedeployStatisticsEvent() {
      public int getTurnaroundTime() {
        return ConfigProperties.getStatsTime();
      }
    };
    for (RedeployStatisticsListener listener : redeployListeners) {
      listener.onRedeployStatisticsEvent(event);
    }
  }
}
