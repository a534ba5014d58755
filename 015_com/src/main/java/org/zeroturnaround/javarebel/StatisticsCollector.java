package org.zeroturnaround.javarebel;

import java.util.Comparator;
import java.util.Map;

/**
 * Collects statistical information.
 * All types and values are Strings (or null).
 */
public interface StatisticsCollector {

  /**
   * Adds a single statistics item.
   *
   * @param type  the type for the item, for example "server"
   * @param key   optional name for the collected data
   * @param value arbitrary value for the item
   */
  public abstract void addStatisticsItem(String type, String key, String value);

  /**
   * Adds several statistics items of the same {@code type}.
   */
  public abstract void addStatisticsItems(String type, Map<String, String> values);

  /**
   * Adds a single framework item to the statistics.
   *
   * @param framework the name (id) of the framework
   * @param value     the value to be added
   */
  public abstract void addFrameworkStatisticsItem(String framework, String value);

  /**
   * @param framework the name (id) of the framework
   * @param value     the value to be added
   * @param c         comparator for ordering the values
   */
  public abstract void addFrameworkStatisticsItem(String framework, String value, Comparator<String> c);

  /**
   * Adds an application property to the statistics.
   *
   * @param propertyName name of the property
   * @param value        the value of the property
   */
  public abstract void addPropertyStatisticsItem(String propertyName, String value);

  /**
   * @return a Map of all items of type "property"
   */
  public abstract Map<String, String> getAllPropertyItems();

  /**
   * @return the value of an item of type 'framework' with id=codeRef OR null if none exists
   */
  public abstract String getFrameworkItem(String codeRef);

  /**
   * Adds a new listener for statistics items.
   */
  public abstract void addItemAddedListener(ItemAddedListener listener);

  /**
   * Removes a listener for statistics items.
   */
  public abstract void removeItemAddedListener(ItemAddedListener listener);

  /**
   * Associates a module with a classloader so that classes and resources of this module can be collected.
   *
   * @param loader the classloader to associate with
   * @param path   the path put before resource names
   */
  public abstract void registerClassloaderForModule(ClassLoader loader, String path);

  /**
   * @param loader for which to find the module
   * @return  a path as set in {@link #registerClassloaderForModule}
   * or null if no bindings done.
   */
  public abstract String getModuleForClassloader(ClassLoader loader);

  /**
   * @param observer listener to register
   */
  public abstract void addRedeployStatisticsObserver(RedeployStatisticsListener observer);

  /**
     * Runs the registered observers
     */
  public abstract void notifyRedeployStatisticsObservers();

  /**
   * Event related to the redeploy process.
   */
  public interface RedeployStatisticsEvent {

    /**
     * @return the turnaround time for this redeploy
     */
    public int getTurnaroundTime();
  }

  /**
   * Implement this interface and register your implementation using {@link StatisticsCollector#addRedeployStatisticsObserver(RedeployStatisticsListener)}
   */
  public interface RedeployStatisticsListener {

    /**
     * Called when redeploy statistics are reported.
     *
     * @param event that happened
     */
    public abstract void onRedeployStatisticsEvent(RedeployStatisticsEvent event);

  }

  /**
   * Receives single items whose type equals getType(). Register it with addItemAddedListener and
   * unregister it with removeItemAddedListener, passing the same listener object.
   */
  public interface ItemAddedListener {

    /**
     * @return type for this item
     */
    public abstract String getType();

    /**
     * Is called after every item of an acceptable type.
     *
     * @param codeRef the reference to the code the same way as in item
     * @param value   item's value
     */
    public abstract void itemAdded(String codeRef, String value);

  }

  /**
   * Adds a bulk callback taking several items of one type as a map, the same shape
   * addStatisticsItems accepts. An implementation must still provide the single-item itemAdded
   * inherited from ItemAddedListener.
   */
  public interface BulkItemAddedListener extends ItemAddedListener {

    /**
     * Is called with several items of the same {@link #getType()}.
     *
     * @param values map of items
     */
    public abstract void itemsAdded(Map<String, String> values);

  }

}
