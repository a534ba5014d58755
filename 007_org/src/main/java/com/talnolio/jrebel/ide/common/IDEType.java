package com.talnolio.jrebel.ide.common;

/**
 * The IDE a plug-in runs in; its lower-case name goes into the NPS survey data.
 */
public enum IDEType {
  INTELLIJ
}
