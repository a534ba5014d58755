/*
 * Defines the three agent launch choices, each carrying a short id, dropdown label, tooltip and
 * full name, with a static map filled once at class load that resolves a stored id back to its
 * constant.
 */
package com.talnolio.javarebel.idea.plugin.runner.selection;

import java.util.HashMap;
import java.util.Map;

public enum AgentSelection {

  JREBEL("jr", "JRebel", "Rebel Run/Debug actions will launch with JRebel agent only", "JRebel"),
  XREBEL("xr", "XRebel", "Rebel Run/Debug actions will launch with XRebel agent only", "XRebel"),
  JXR("jxr", "JRebel+XRebel", "Rebel Run/Debug actions will launch with both JRebel and XRebel agents", "JRebel and XRebel");

  /**
   * Keyed by id and filled by the static block below, which runs after all constants exist.
   */
  static Map<String, AgentSelection> idToSelection = new HashMap<>();

  static {
    for (AgentSelection s : values()) {
      idToSelection.put(s.id, s);
    }
  }

  public final String id;
  public final String dropdownText;
  public final String tooltipText;
  public final String fullName;

  AgentSelection(String id, String dropdownText, String tooltipText, String fullName) {
    this.id = id;
    this.dropdownText = dropdownText;
    this.tooltipText = tooltipText;
    this.fullName = fullName;
  }

  /**
   * For example "jxr" gives JXR; an unknown or null id yields null, since HashMap.get does.
   */
  public static AgentSelection getById(String id) {
    return idToSelection.get(id);
  }

}
