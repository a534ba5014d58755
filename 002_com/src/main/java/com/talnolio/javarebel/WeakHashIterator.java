package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks buckets in index order, then each chain, skipping entries whose keys were collected.
 */
class WeakHashIterator<R> implements Iterator<R>
{
	final EntryTransform transform;
	final WeakIdentityHashMap2 map;

	WeakHashIterator(WeakIdentityHashMap2 map, EntryTransform transform)
	{
		this.map = map;
		this.index = 0;
		this.transform = transform;
		this.expectedModCount = map.modCount;
	}

	// The next index to start looking in the table for the next entry.
	private int              index;

	// The next ModCount that should happen.
	private int              expectedModCount;

	// The last entry that was returned.  Needed for remove().
	private WeakEntry lastReturned;

	// The next entry to be returned.
	private WeakEntry nextEntry;

	// The key of the next entry to be returned.
	private Object           currentKey;

	// Returns true if there are more entries to iterate through.
	public boolean hasNext()
	{
		// currentKey holds the found key strongly, so it cannot be collected between hasNext and
		// next.
		if (nextEntry != null && (currentKey != null || nextEntry.nullKey))
			return true;

		for (;;)
		{
			if (nextEntry == null)
			{
				while (index < map.table.length)
				{
					// index moves past the slot, so a chain is never visited twice.
					if ((nextEntry = map.table[index++]) != null)
						// Skip empty slots
						break;
				}
				if (nextEntry == null)
					return false;
			}
			currentKey = nextEntry.get();
			if (currentKey != null || nextEntry.nullKey)
				return true;
			nextEntry = nextEntry.next;
		}
	}

	// Get the next entry to be returned.		
	public R next()
	{
		// Only next and remove check modCount; hasNext does not.
		if (expectedModCount == this.map.modCount)
		{
			if (hasNext())
			{
				lastReturned = nextEntry;
				// Advance before returning, so removing lastReturned does not lose the chain
				// position.
				nextEntry = lastReturned.next;
				R r = (R)transform.transform(lastReturned);
				currentKey = null;
				return r;
			}
			else
			{
				throw new NoSuchElementException();
			}
		}
		else
		{
			throw new ConcurrentModificationException();
		}
	}

	// Remove the entry from the table.
	public void remove()
	{
		if (expectedModCount == this.map.modCount)
		{
			if (lastReturned != null)
			{
				map.removeEntry(lastReturned);
				lastReturned = null;
				// This mirrors the modCount increment done by removeEntry, so the iterator stays
				// valid after its own removal.
				expectedModCount++;
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		else
		{
			throw new ConcurrentModificationException();
		}
	}
}
