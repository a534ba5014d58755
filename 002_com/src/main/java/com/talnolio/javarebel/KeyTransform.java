/*
 * Entry transform that yields each entry's key, for the key-set view's iterator.
 */
package com.talnolio.javarebel;

import java.util.Map;

class KeyTransform implements EntryTransform
{
	final WeakKeySetView keySetView;
	KeyTransform(WeakKeySetView keySetView)
	{
		this.keySetView = keySetView;
	}
	public Object transform(Map.Entry wEntry)
	{
		return wEntry.getKey();
	}
}
