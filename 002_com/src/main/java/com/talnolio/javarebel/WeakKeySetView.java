/*
 * Live key-set view over a WeakIdentityHashMap2 with membership by reference identity; each
 * operation goes to the map, and iteration yields the keys from its table.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

class WeakKeySetView extends AbstractSetBase
{
	final WeakIdentityHashMap2 map;

	WeakKeySetView(WeakIdentityHashMap2 t)
	{
		this.map = t;
	}

	public boolean contains(Object o)
	{
		return map.containsKey(o);
	}

	public int size()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}

	/**
	 * Checks first because map.remove returns the old value, which may be null, so its result
	 * cannot tell a missing key from a key mapped to null.
	 */
	public boolean remove(Object o)
	{
		if (map.containsKey(o))
		{
			map.remove(o);
			return true;
		}
		else
		{
			return false;
		}
	}

	public Iterator iterator()
	{
		return new WeakHashIterator(map, new KeyTransform(this));
	}

	/**
	 * Collects the keys by iterating, which skips entries whose keys were cleared, into an
	 * ArrayCollection created with the current size.
	 */
	public Object[] toArray()
	{
		Collection collection =  new ArrayCollection(size());
		for(Object o: this)
		{
			collection.add(o);
		}
		return collection.toArray();
	}

	public Object[] toArray(Object[] a)
	{
		Collection collection =  new ArrayCollection(size());
		for(Object o: this)
		{
			collection.add(o);
		}
		return collection.toArray(a);
	}
}
