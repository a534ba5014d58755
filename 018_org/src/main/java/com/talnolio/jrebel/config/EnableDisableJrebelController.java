package com.talnolio.jrebel.config;

import com.talnolio.jrebel.config.util.ConfigurationUtil;

/**
 * Whether JRebel is on for processes started from the IDE: the toolbar checkbox's stored state.
 */
public final class EnableDisableJrebelController {

  private EnableDisableJrebelController() {
  }

  public static boolean isJrebelEnabled() {
    return ConfigurationUtil.getRebelIdePreferences().isJrebelEnabled();
  }
}
