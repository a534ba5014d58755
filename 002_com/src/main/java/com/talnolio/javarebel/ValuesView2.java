package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Values view of a WeakIdentityHashMap2; a live view, so clearing it clears the map. Values of
 * entries whose keys were collected are skipped by the iterator.
 */
class ValuesView2 extends AbstractBaseCollection
{
	final WeakIdentityHashMap2 map;

	ValuesView2(WeakIdentityHashMap2 map)
	{
		this.map = map;
	}

	public int size()
	{
		return map.size();
	}

	public boolean contains(Object o)
	{
		return map.containsValue(o);
	}

	public void clear()
	{
		map.clear();
	}

	public Iterator iterator()
	{
		return new WeakHashIterator(map, new ValueTransform(this));
	}
}
