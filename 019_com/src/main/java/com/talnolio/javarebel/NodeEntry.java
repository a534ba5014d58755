package com.talnolio.javarebel;

/**
 * A key and its value, as held by one node of the tree map.
 */
interface NodeEntry {

  Object getKey();

  Object getValue();
}
