/*
 * Stores named values in a map that is created on first use. When a name is absent, it asks the
 * parent set, so sets form a lookup chain toward a root. The no-argument constructor takes as
 * parent whatever current() returns from the static holder. Typed getters read through getValue
 * and cast, so a value of another type throws ClassCastException.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.apache.commons.logging.Log;
import com.talnolio.bundled.org.apache.commons.logging.LogFactory;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Methods to access parameters.
 */
public class ParameterSet implements Serializable, Cloneable {
	private static final Log log = LogFactory.getLog(ParameterSet.class);

	/** Holder of the current parameter set. */
	private static ParameterSetHolder rootParams = new ParameterSetHolder();

	/** Parent parameter set. */
	private ParameterSet parent = null;

	/** Parameters. */
	private HashMap values = null;

	public static ParameterSet current() {
		return rootParams.get();
	}

	public ParameterSet(ParameterSet parent) {
		this.parent = parent;
	}

	public ParameterSet() {
		this(current());
	}

	public final synchronized void setParent(ParameterSet parent) {
		this.parent = parent;
	}

	/** Get parameter recursively. */
	public final synchronized Object getValue(String name) {
		// A name mapped to null counts as absent and falls through to the parent; for example, a
		// child holding a=null over a parent holding a=5 returns 5. The parent lookup runs while
		// this set's lock is held.
		Object v = null;
		if (values != null) {
			v  = values.get(name);
		}

		if (v != null) {
			return v;
		} else if (parent != null) {
			return parent.getValue(name);
		} else {
			return null;
		}
	}
	
	public final synchronized void setValue(String name, Object v) {
		if (values == null) {
			values = new HashMap();
		}
		values.put(name, v);

		if (log.isDebugEnabled()) {
			log.debug("Set parameter " + name + " = " + v);
		}
	}
	
	public final long getLong(String name, long defVal) {
		Object v = getValue(name);
		if (v == null) {
			return defVal;
		} else {
			return ((Long)v).longValue();
		}
	}
	
	public final int getInt(String name, int defVal) {
		Object v = getValue(name);
		if (v == null) {
			return defVal;
		} else {
			return ((Integer)v).intValue();
		}
	}
	
	public final boolean getBoolean(String name, boolean defVal) {
		Object v = getValue(name);
		if (v == null) {
			return defVal;
		} else {
			return ((Boolean)v).booleanValue();
		}
	}
	
	public final boolean isFlagSet(String name) {
		return getBoolean(name, false);
	}

	public final boolean isFlagClear(String name) {
		return !getBoolean(name, false);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ParameterSet ps = (ParameterSet)super.clone();
		if (values != null) {
			// Copies the map so later setValue calls on either set stay apart; the stored values
			// and the parent are still shared.
			ps.values = (HashMap)values.clone();
		}
		ps.setParent(parent);
		return ps;
	}
}
