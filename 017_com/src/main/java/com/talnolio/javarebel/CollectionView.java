/*
 * Collection with two extra methods, containsItem and getItem, for implementers.
 */
package com.talnolio.javarebel;

import java.util.Collection;

public interface CollectionView extends Collection {
	boolean containsItem(Object item);

	Object getItem();
}
