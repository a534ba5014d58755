/*
 * Accepts a candidate version only when it exceeds the fixed version and reaches the current
 * floor.
 */
package com.talnolio.reload;

class VersionMarker {

	final int version;
	volatile int floorVersion;

	VersionMarker(int version) {
		this.version = version;
	}

	boolean acceptsVersion(int candidate) {
		return (candidate > version && candidate >= floorVersion);
	}

	void setFloor(int floor) {
		this.floorVersion = floor;
	}
}
