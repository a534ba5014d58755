/*
 * Builds a tree of diagnostics nodes, each with an id, an ordered list of string values and an
 * ordered list of child nodes. The typed constructors either turn a number into text and store it
 * as the first value, or seed the child list. The add methods extend a node later. toString
 * recurses through the children, so printing the root renders the whole tree.
 */
package org.zeroturnaround.javarebel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A named node holding string values and child nodes.
 */
public class DiagnosticsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	/**
	 * Getters return these lists live, so adding through getValues() or getChildren() changes the
	 * node directly; neither list is synchronized.
	 */
	private final List children = new ArrayList();
	private final List values = new ArrayList();

	public DiagnosticsInfo(String id) {
		this.id = id;
	}

	public DiagnosticsInfo(String id, String value) {
		this(id);
		addValue(value);
	}

	public DiagnosticsInfo(String id, Number value) {
		this(id);
		addValue(String.valueOf(value));
	}

	public DiagnosticsInfo(String id, int value) {
		this(id);
		addValue(String.valueOf(value));
	}

	public DiagnosticsInfo(String id, long value) {
		this(id);
		addValue(Long.toString(value));
	}

	public DiagnosticsInfo(String id, double value) {
		this(id);
		addValue(String.valueOf(value));
	}

	public DiagnosticsInfo(String id, Collection children) {
		this(id);
		getChildren().addAll(children);
	}

	public DiagnosticsInfo(String id, DiagnosticsInfo child) {
		this(id);
		getChildren().add(child);
	}

	public String getId() {
		return id;
	}

	/**
	 * Only the first value is returned; an empty list gives null.
	 */
	public String getValue() {
		if (values.size() > 0) {
			return (String)values.get(0);
		}
		return null;
	}

	public void addValue(String value) {
		this.values.add(value);
	}

	public List getValues() {
		return values;
	}

	public List getChildren() {
		return children;
	}

	public void addChild(DiagnosticsInfo child) {
		if (child != null) {
			this.children.add(child);
		}
	}

	public void addChildren(List diagnosticsInfos) {
		if (diagnosticsInfos != null) {
			this.children.addAll(diagnosticsInfos);
		}
	}

	/**
	 * Searches direct children only, in insertion order, and returns the first whose id equals the
	 * argument, or null if none does.
	 */
	public DiagnosticsInfo getChild(String id) {
		Iterator i = children.iterator();
		while (i.hasNext()) {
			DiagnosticsInfo info = (DiagnosticsInfo)i.next();
			if (info.id.equals(id)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * For id a with values x and y and one child b the result is {a,  values = [x,y], children =
	 * [({b})]}; empty lists are left out, giving just {a}.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("{" + id);

		if (getValues().size() > 0) {
			boolean first = true;
			sb.append(", ").append(" values = [");
			for (Iterator i = getValues().iterator(); i.hasNext();) {
				if (!first) {
					sb.append(",");
				}
				sb.append((String)i.next());
				first = false;
			}
			sb.append("]");
		}
		if (getChildren().size() > 0) {
			boolean first = true;
			sb.append(",").append(" children = [");
			for (Iterator i = getChildren().iterator(); i.hasNext();) {
				if (!first) {
					sb.append(",");
				}
				sb.append("(");
				sb.append(i.next());
				sb.append(")");
				first = false;
			}
			sb.append("]");
		}
		sb.append("}");
		return sb.toString();
	}
}
