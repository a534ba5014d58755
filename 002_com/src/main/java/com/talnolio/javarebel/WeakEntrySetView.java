/*
 * Live entry-set view over a WeakIdentityHashMap2: size, clear and removal act on the map, and
 * iteration walks its table, yielding the entries themselves.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

class WeakEntrySetView extends AbstractSetBase
{
	final WeakIdentityHashMap2 map;

	WeakEntrySetView(final WeakIdentityHashMap2 map)
	{
		this.map = map;
	}

	public int size()
	{
		return map.size();
	}

	public void clear()
	{
		map.clear();
	}

	public boolean remove(Object o)
	{
		if (contains(o))
		{
			Map.Entry entry = (Map.Entry)o;
			map.remove(entry.getKey());
			return true;
		}
		else
			return false;
	}

	public boolean contains(Object o)
	{
		boolean result = false;
		if (o instanceof Map.Entry)
		{
			Map.Entry entry = (Map.Entry)o;
			WeakEntry tEntry = map.getEntry(entry.getKey());
			// An entry counts only if its key is still live or is a true null key, and the given
			// object equals it, which WeakEntry decides by key and value identity.
			result = tEntry != null
							&& (tEntry.get() != null || tEntry.nullKey)
							&& o.equals(tEntry);
		}
		return result;
	}

	public Iterator iterator()
	{
		return new WeakHashIterator(map, new IdentityEntryTransform(this));
	}
}
