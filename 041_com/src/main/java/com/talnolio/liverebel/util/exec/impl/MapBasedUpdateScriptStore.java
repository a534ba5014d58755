/*
 * Keeps scripts in four maps keyed by lowercased event name: forward and undo, each split into
 * global (per update) and per-server. Scripts are appended in insertion order to linked lists. A
 * lookup walks a ScriptEventType's aliases, lowercases each, and concatenates the matching lists
 * into a fresh list. The store also carries the raw description text and, optionally, a zip
 * archive of repackaged script entries plus a map from description entry strings to zip entry
 * names.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.Script;
import com.talnolio.liverebel.util.exec.ScriptEventType;
import com.talnolio.liverebel.util.exec.UpdateScriptStore;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

public class MapBasedUpdateScriptStore implements UpdateScriptStore {

	private Map<String, List<Script>> serverEvents;
	private Map<String, List<Script>> globalEvents;
	private Map<String, List<Script>> serverUndoEvents;
	private Map<String, List<Script>> globalUndoEvents;
	
	private String description;
	
	private File entriesArchive;
	/**
	 * Starts as an empty map; initEntriesArchive replaces it with the caller's map even when there
	 * are no entries to pack.
	 */
	private Map json2zipEntries = new HashMap();
	
	public MapBasedUpdateScriptStore() {
		this.globalEvents = new HashMap<String, List<Script>>();
		this.globalUndoEvents = new HashMap<String, List<Script>>();
		this.serverEvents = new HashMap<String, List<Script>>();
		this.serverUndoEvents = new HashMap<String, List<Script>>();
	}
	
	/**
	 * Packs the given ZipEntrySource items into entriesArchive and only then records that file.
	 * With a null or empty list, no zip is written and the archive field keeps its previous value.
	 */
	public void initEntriesArchive(File entriesArchive, List zipEntries, Map json2zipEntries) {
		this.json2zipEntries = json2zipEntries;
		if (zipEntries == null || zipEntries.isEmpty())
			return;
		ZipUtil.pack((ZipEntrySource[]) zipEntries.toArray(new ZipEntrySource[zipEntries.size()]), entriesArchive);
		this.entriesArchive = entriesArchive;
	}
	
	public void setEntriesArchive(File entriesArchive) {
		this.entriesArchive = entriesArchive;
	}
	
	public File getEntriesArchive() {
		return entriesArchive;
	}
	
	public Map getJson2ZipEntries() {
		return json2zipEntries;
	}

	/**
	 * Uses the passed maps themselves as the forward stores, so later addScript calls change them;
	 * the undo maps start empty.
	 */
	public MapBasedUpdateScriptStore(Map<String, List<Script>> globalEvents, Map<String, List<Script>> serverEvents) {
		this.globalEvents = globalEvents;
		this.globalUndoEvents = new HashMap<String, List<Script>>();
		this.serverEvents = serverEvents;
		this.serverUndoEvents = new HashMap<String, List<Script>>();
	}

	/**
	 * Defaults to the global (per update) map.
	 */
	public void addScript(String eventType, Script script) {
		addScript(eventType, script, true);
	}
	
	public void addScript(String eventType, Script script, boolean global) {
		// Keys are lowercased here, and lookups lowercase each alias, so "appUp" and "APPUP" land
		// in the same list.
		eventType = eventType.toLowerCase();
		Map<String, List<Script>> map = (global ? globalEvents : serverEvents);
		
		if(map.containsKey(eventType)) {
			map.get(eventType).add(script);
		} else {
			List<Script> list = new LinkedList<Script>();
			list.add(script);
			map.put(eventType, list);
		}
	}

	/**
	 * Either script may be null and is then skipped. Both are stored under the same lowercased
	 * key, in the forward and undo map chosen by global.
	 */
	public void addScript(String eventType, Script script, Script undoScript, boolean global) {
		eventType = eventType.toLowerCase();
		if(script != null)
		{
			Map<String, List<Script>> map = (global ? globalEvents : serverEvents);
			
			if(map.containsKey(eventType)) {
				map.get(eventType).add(script);
			} else {
				List<Script> list = new LinkedList<Script>();
				list.add(script);
				map.put(eventType, list);
			}
		}
		
		if(undoScript != null)
		{
			Map<String, List<Script>> map = (global ? globalUndoEvents : serverUndoEvents);
			
			if(map.containsKey(eventType)) {
				map.get(eventType).add(undoScript);
			} else {
				List<Script> list = new LinkedList<Script>();
				list.add(undoScript);
				map.put(eventType, list);
			}
		}
	}
	
	public Collection<Script> getScripts(ScriptEventType eventType, boolean global) {
		// Each call builds a new list, so changing the result does not alter the store.
		return getScripts((global ? this.globalEvents : this.serverEvents), eventType.getAliases());
	}
	
	public Collection<Script> getUndoScripts(ScriptEventType eventType, boolean global) {
		return getScripts((global ? this.globalUndoEvents : this.serverUndoEvents), eventType.getAliases());
	}

	/**
	 * Missing keys add nothing, so an event with no scripts yields an empty list, never null.
	 * Order follows alias order, then insertion order within each list.
	 */
	private Collection<Script> getScripts(Map<String, List<Script>> map, String[] eventTypes) {
		List<Script> ret = new LinkedList<Script>();
		for (int i=0;i<eventTypes.length;i++) {
			List<Script> scripts = map.get(eventTypes[i].toLowerCase());
			if (scripts != null) {
				ret.addAll(scripts);
			}
		}
		return ret;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String toString() {
		// Shows only the key sets of the two forward maps.
		return "MapBasedScriptStore globalEvents = " + globalEvents.keySet() + ", onServer = " + serverEvents.keySet();
	}
}
