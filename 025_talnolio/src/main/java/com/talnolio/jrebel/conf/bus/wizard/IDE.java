package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Choices for the IDE step of the wizard. The id names the folder of the instructions page.
 */
public interface IDE {

  Item ECLIPSE = new Item("eclipse", "Eclipse");
  Item MYECLIPSE = new Item("myeclipse", "MyEclipse");
  Item INTELLIJ_8 = new Item("intellij8", "IntelliJ IDEA 8.x, 9.x");
  Item INTELLIJ_10 = new Item("intellij10", "IntelliJ IDEA 10.x and later");
  Item NETBEANS = new Item("netbeans", "NetBeans");
  Item OTHER = new Item("other", "Other");

  Item DEFAULT = ECLIPSE;

  Item[] ALL = new Item[] { ECLIPSE, MYECLIPSE, INTELLIJ_8, INTELLIJ_10, NETBEANS, OTHER };
}
