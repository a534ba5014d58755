package com.talnolio.jrebel.conf.bus;

import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings that the configuration wizard edits: its own answers and the agent's settings,
 * kept in one properties file.
 */
public interface WizardConfig {

  WizardState getWizardState();

  AgentConfig getAgentConfig();

  void save() throws IOException;

  File getFile();

  Properties getRuntimeProperties();

  String getHostname();

  int getPort();
}
