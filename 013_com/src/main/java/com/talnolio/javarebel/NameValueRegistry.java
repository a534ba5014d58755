/*
 * Keeps an ordered list of NamedValue entries that may share names, looked up case-insensitively.
 * get merges all matches into one comma-joined value, getFirst returns the earliest entry itself,
 * and getAll returns every match in insertion order.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NameValueRegistry
{
	private List values = new ArrayList();

	public void clear()
	{
		this.values.clear();
	}

	public void add(NamedValue params)
	{
		this.values.add(params);
	}

	public void remove(NamedValue param)
	{
		this.values.remove(param);
	}

	public void addAll(NamedValue[] headers)
	{
		// Replaces the current contents rather than appending to them.
		clear();
		for (int i = 0; i < headers.length; i++)
			add(headers[i]);
	}

	public NamedValue get(String name)
	{
		NamedValue[] headers = getAll(name);
		if (headers.length == 0)
			return null;

		if (headers.length == 1)
			return new NamedValue(headers[0].getName(), headers[0].getValue());

		StringBuffer value = new StringBuffer(headers[0].getValue());
		for (int i = 1; i < headers.length; i++)
		{
			value.append(", ").append(headers[i].getValue());
		}

		// Several matches join in insertion order under the lower-cased query name; for example,
		// Accept=a and ACCEPT=b give accept with the value a, b.
		return new NamedValue(name.toLowerCase(), value.toString());
	}

	public NamedValue[] getAll(String name)
	{
		ArrayList params = new ArrayList();

		for (Iterator iter = values.iterator(); iter.hasNext();) {
			NamedValue param = (NamedValue) iter.next();

			if (param.getName().equalsIgnoreCase(name))
				params.add(param);
		}

		return (NamedValue[]) params.toArray(new NamedValue[params.size()]);
	}

	public NamedValue getFirst(String name) {
		for (Iterator iter = values.iterator(); iter.hasNext();) {
			NamedValue param = (NamedValue) iter.next();

			if (param.getName().equalsIgnoreCase(name))
				return param;
		}

		return null;
	}

	public NamedValue[] toArray() {
		return (NamedValue[]) this.values.toArray(new NamedValue[this.values.size()]);
	}
}
