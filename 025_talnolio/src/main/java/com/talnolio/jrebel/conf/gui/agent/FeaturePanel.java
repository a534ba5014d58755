package com.talnolio.jrebel.conf.gui.agent;

import com.talnolio.jrebel.conf.bus.agent.PropertyGroup;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigUtil;

/**
 * The Features tab: the agent's feature switches.
 */
public class FeaturePanel extends SwitchPanel {

  private static final long serialVersionUID = 1L;

  public FeaturePanel(PropertyGroup features) {
    super(features, AgentConfigUtil.FEATURES.toArray(new String[0]));
  }
}
