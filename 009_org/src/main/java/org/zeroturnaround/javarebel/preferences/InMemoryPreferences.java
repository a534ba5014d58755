/*
 * Preferences held only in a map in memory. snapshot copies the map, and a transaction replaces
 * the map with whatever its apply returns.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryPreferences extends AbstractPreferences {

	private Map<String, byte[]> map;
	
	public InMemoryPreferences() {
		this.map = new HashMap<String, byte[]>();
	}
	
	/**
	 * The given map is kept by reference, so later changes by the caller show through.
	 */
	public InMemoryPreferences(Map<String, byte[]> map) {
		this.map = map;
	}
	
	public List<String> keys() {
		return new ArrayList<String>(map.keySet());
	}
	
	public byte[] getBytes(String key) {
		return map.get(key);
	}

	public Preferences snapshot() {		
		return new InMemoryPreferences(new HashMap<String, byte[]>(map));
	}
	
	@Override
	protected void doClear() {
		map.clear();
	}
	
	@Override
	protected void doRun(PreferencesTransaction op) {
		// If apply throws, the assignment never happens and the map is unchanged.
		map = op.apply(map);
	}
	
	@Override
	public String toString() {
		return String.valueOf(map);
	}
}
