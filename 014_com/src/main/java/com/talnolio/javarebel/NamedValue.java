/*
 * A ReloadEvent that also carries a name and an arbitrary value, fixed at construction and exposed
 * through getters.
 */
package com.talnolio.javarebel;

public class NamedValue extends ReloadEvent {

	private String name;
	private Object value;

	public NamedValue(ResourceContext ctx, HttpRequest3 req, String name, Object value) {
		super(ctx, req);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

}
