/*
 * Entry transform that yields each entry unchanged, so the entry-set view's iterator returns
 * Map.Entry objects.
 */
package com.talnolio.javarebel;

import java.util.Map;

class IdentityEntryTransform implements EntryTransform
{
	final WeakEntrySetView entrySetView;
	IdentityEntryTransform(WeakEntrySetView entrySetView)
	{
		this.entrySetView = entrySetView;
	}
	public Map.Entry transform(Map.Entry wEntry)
	{
		return wEntry;
	}
}
