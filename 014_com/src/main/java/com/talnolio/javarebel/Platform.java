/*
 * Lists the platform limitations a license can carry, each with a lower-case label.
 */
package com.talnolio.javarebel;

public enum Platform {
	SCALA("scala"), MYECLIPSE("myeclipse"), VAADIN("vaadin");
	String label;

	Platform(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}
}
