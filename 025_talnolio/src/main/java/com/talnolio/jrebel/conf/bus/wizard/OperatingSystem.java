package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Choices for the operating system of the server. The id names the instructions page.
 */
public interface OperatingSystem {

  Item WINDOWS = new Item("windows", "Windows");
  Item UNIX = new Item("unix", "Linux, Mac OS X, Unix");

  Item DEFAULT = System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? WINDOWS : UNIX;

  Item[] ALL = new Item[] { WINDOWS, UNIX };
}
