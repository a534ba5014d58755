package org.zeroturnaround.javarebel;

import java.util.Comparator;
import java.util.Map;

/**
 * Interface for collecting statistics from plugins.
 */
public interface PluginStatisticsCollector {

	/**
	 * Push statistics to JRebel, with key/value.
	 * @param key key
	 * @param value value
	 */
	void addStatisticsItem(String key, String value);

	/**
	 * Push statistics to JRebel, with key/value.
	 * Using a customized {@link Comparator} for the key field.
	 * @param key key
	 * @param value value
	 * @param keyComparator key comparator
	 */
	void addStatisticsItem(String key, String value, Comparator<String> keyComparator);

	/**
	 * Returns all of the data collected from plugins.
	 * @return data from plugins
	 */
	Map<String, String> getAllItems();

	/**
	 * Returns the data of the key.
	 * @param key key
	 * @return data of the key
	 */
	String getItem(String key);

	/**
	 * Add a new listener to statistics item event.
	 * @param listener a listener to statistics item event
	 */
	void addItemAddedListener(ItemAddedListener listener);

	/**
	 * Remove a listener from statistics item event.
	 * @param listener a listener from statistics item event
	 */
	void removeItemAddedListener(ItemAddedListener listener);

	/**
	 * Interface for listening statistics item event.
	 */
	static interface ItemAddedListener {

		/**
		 * Callback on statistics item added.
		 * @param key key
		 * @param value value
		 */
		void itemAdded(String key, String value);
	}
}
