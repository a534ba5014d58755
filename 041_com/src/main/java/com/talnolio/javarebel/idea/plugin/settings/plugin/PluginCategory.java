/*
 * Fixed plugin categories. ALL lists every category in the order searched by id, and DEFAULT is
 * the same object as MISC.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.jrebel.conf.bus.Item;

public interface PluginCategory {

  public Item SERVER = new Item("server", "Server Plugins");
  public Item FRAMEWORK = new Item("framework", "Framework Plugins");
  public Item MISC = new Item("misc", "Miscellaneous Plugins");

  public Item DEFAULT = MISC;

  public Item[] ALL = {SERVER, FRAMEWORK, MISC};

}
