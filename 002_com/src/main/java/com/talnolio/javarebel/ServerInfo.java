/*
 * Pairs a server edition with its version; the one-argument constructor supplies a new
 * ServerVersion, so toString still has options to print.
 */
package com.talnolio.javarebel;

public class ServerInfo {
  private final ServerEdition definition;
  private final ServerVersion options;

  public ServerInfo(ServerEdition definition) {
    this.definition = definition;
    this.options = new ServerVersion();
  }

  public ServerInfo(ServerEdition definition, ServerVersion options) {
    this.definition = definition;
    this.options = options;
  }

  public ServerVersion getOptions() {
    return options;
  }

  public ServerEdition getDefinition() {
    return definition;
  }

  @Override
  public String toString() {
    return definition.getDisplayName() + " " + options.toString();
  }
}
