package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * Choices for the Java version of the server; WizardStateImpl picks the server list from it. The
 * id is the first folder of the instructions pages.
 */
public interface JavaVersion {

  Item V15_PLUS = new Item("java15", "Java 5 or later");
  Item V14 = new Item("java14", "Java 1.4");
  Item IBM = new Item("ibm", "IBM JVM");

  Item DEFAULT = V15_PLUS;

  Item[] ALL = new Item[] { V15_PLUS, V14, IBM };
}
