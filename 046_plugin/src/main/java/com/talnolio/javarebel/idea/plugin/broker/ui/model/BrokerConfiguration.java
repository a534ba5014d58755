package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.openapi.application.ApplicationManager;
import com.talnolio.javarebel.idea.plugin.broker.BrokerService;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

/**
 * The brokers that the user configured, kept in the JRebel preferences under {@link #BROKERS_PREF}
 * as a comma-separated list of addresses.
 */
public class BrokerConfiguration {

  public static final String BROKERS_PREF = "ide.brokers";

  /** Reads the configured brokers and registers them with the broker service. */
  public static void load() {
    List<String> brokers = new ArrayList<>();
    String value = PreferencesWrapper.getInstance().getPrefs().get(BROKERS_PREF);
    if (value != null) {
      for (String broker : value.split(",")) {
        if (!broker.trim().isEmpty()) {
          brokers.add(broker.trim());
        }
      }
    }
    ApplicationManager.getApplication().getService(BrokerService.class).setBrokers(brokers);
  }
}
