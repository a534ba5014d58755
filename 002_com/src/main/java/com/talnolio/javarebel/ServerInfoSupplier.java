/*
 * One detection rule; ServerDetector tries the next rule when this returns null or throws
 * VersionReadException.
 */
package com.talnolio.javarebel;

public interface ServerInfoSupplier {
  ServerInfo resolve();
}
