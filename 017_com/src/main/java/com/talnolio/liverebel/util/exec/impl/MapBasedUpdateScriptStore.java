/*
 * Keeps update scripts and their undo scripts in four maps, each from a lower-cased event name to
 * a list of scripts, split into global (per-update) and per-server events. Scripts are appended
 * through the addScript overloads and read back by getScripts and getUndoScripts, which gather the
 * lists for every alias of an event type. Alongside the scripts it holds an optional zip of script
 * files and a map from JSON entry strings to entry names inside that zip.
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

  private Map globalEvents;
  private Map globalUndoEvents;
  private Map serverEvents;
  private Map serverUndoEvents;
  private String description;

  private File entriesArchive;
  /**
   * Starts empty; initEntriesArchive replaces it with the caller's map, which is stored as given.
   */
  private Map json2zipEntries = new HashMap();

  /**
   * The mapping is replaced even when zipEntries is null or empty, but the archive is packed and
   * recorded only when there is at least one entry.
   */
  public void initEntriesArchive(File archive, List zipEntries, Map provided) {
    this.json2zipEntries = provided;
    if (zipEntries != null && !zipEntries.isEmpty()) {
      ZipUtil.pack((ZipEntrySource[]) zipEntries.toArray(new ZipEntrySource[zipEntries.size()]), archive);
      entriesArchive = archive;
    }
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

  public MapBasedUpdateScriptStore() {
    globalEvents = new HashMap();
    globalUndoEvents = new HashMap();
    serverEvents = new HashMap();
    serverUndoEvents = new HashMap();
  }

  /**
   * The given maps are used directly, so later additions also show up in the caller's maps; both
   * undo maps start empty.
   */
  public MapBasedUpdateScriptStore(Map globalEvents, Map serverEvents) {
    this.globalEvents = globalEvents;
    this.globalUndoEvents = new HashMap();
    this.serverEvents = serverEvents;
    this.serverUndoEvents = new HashMap();
  }

  public void addScript(String event, Script script) {
    addScript(event, script, true);
  }

  public void addScript(String event, Script script, boolean forAllServers) {
    // Lower-casing here and in lookups makes event names case-insensitive, so 'Server-Down' and
    // 'server-down' share one list.
    event = event.toLowerCase();

    Map map = forAllServers ? globalEvents : serverEvents;
    if (map.containsKey(event)) {
      List list = (List) map.get(event);
      list.add(script);
    } else {
      List list = new LinkedList();
      list.add(script);
      map.put(event, list);
    }
  }

  public void addScript(String event, Script script, Script undo, boolean forAllServers) {
    event = event.toLowerCase();
    // A null script or undo is skipped, so a description with neither leaves all maps unchanged.
    if (script != null) {
      Map map = forAllServers ? globalEvents : serverEvents;
      if (map.containsKey(event)) {
        List list = (List) map.get(event);
        list.add(script);
      } else {
        List list = new LinkedList();
        list.add(script);
        map.put(event, list);
      }
    }
    if (undo != null) {
      Map map = forAllServers ? globalUndoEvents : serverUndoEvents;
      if (map.containsKey(event)) {
        List list = (List) map.get(event);
        list.add(undo);
      } else {
        List list = new LinkedList();
        list.add(undo);
        map.put(event, list);
      }
    }
  }

  public Collection getScripts(ScriptEventType eventType, boolean global) {
    Map events = global ? globalEvents : serverEvents;
    return getScripts(events, eventType.getAliases());
  }

  public Collection getUndoScripts(ScriptEventType eventType, boolean global) {
    Map undoEvents = global ? globalUndoEvents : serverUndoEvents;
    return getScripts(undoEvents, eventType.getAliases());
  }

  /**
   * Builds a fresh list from the lists of each alias, in alias order and then insertion order;
   * aliases with no list add nothing, so an unknown event yields an empty list.
   */
  private Collection getScripts(Map events, String[] eventAliases) {
    List result = new LinkedList();
    for (int i = 0; i < eventAliases.length; i++) {
      List list = (List) events.get(eventAliases[i].toLowerCase());
      if (list != null) {
        result.addAll(list);
      }
    }
    return result;
  }

  /**
   * Sets the description.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns description.
   */
  public String getDescription() {
    return description;
  }

  public String toString() {
    return "MapBasedScriptStore globalEvents = " + globalEvents.keySet() + ", onServer = " + serverEvents.keySet();
  }
}
