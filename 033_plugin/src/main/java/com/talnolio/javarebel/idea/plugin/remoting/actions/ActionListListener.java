/*
 * Receives the count of pending actions whenever the action list changes.
 */
package com.talnolio.javarebel.idea.plugin.remoting.actions;

public interface ActionListListener {
	public void listChanged(int size);
}
