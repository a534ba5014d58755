package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Severity of a user notification; renderers pick the look from it.
 */
public enum Level {
  UNDEFINED,
  OFF,
  DEBUG,
  INFO,
  WARNING,
  ERROR
}
