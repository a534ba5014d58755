package com.talnolio.jrebel.ide.common;

/**
 * The agent core an IDE starts: the legacy agent, or the JRebel 6 (griffin) core.
 */
public enum CoreType {
  LEGACY,
  JREBEL6
}
