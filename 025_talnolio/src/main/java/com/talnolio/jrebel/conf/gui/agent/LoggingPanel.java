package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;

/**
 * The Logging tab: the agent's log and its trace level.
 */
public class LoggingPanel extends SwitchPanel {

  private static final long serialVersionUID = 1L;

  public LoggingPanel(PropertyGroup logging) {
    super(logging, "rebel.log", "rebel.log.trace");
  }
}
