/*
 * Entry transform that yields each entry's value, for iterating a values view.
 */
package com.talnolio.javarebel;

import java.util.Map;

class ValueTransform implements EntryTransform
{
	final ValuesView2 valuesView;
	ValueTransform(ValuesView2 valuesView)
	{
		this.valuesView = valuesView;
	}
	public Object transform(Map.Entry wEntry)
	{
		return wEntry.getValue();
	}
}
