package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * The part of the product a user notification comes from.
 */
public enum Area {
  UNDEFINED,
  CORE,
  JREBEL,
  IDE,
  LICENSING,
  REMOTING
}
