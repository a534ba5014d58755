/*
 * Pairs a module group with the reload generation current at construction.
 */
package com.talnolio.reload;

class GroupLink {

	final ReloadModuleGroup group;
	final int stamp;

	GroupLink(ReloadModuleGroup group) {
		this.group = group;
		this.stamp = ReloadController.getReloadGeneration();
	}
}
