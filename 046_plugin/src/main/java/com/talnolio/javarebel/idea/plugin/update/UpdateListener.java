package com.talnolio.javarebel.idea.plugin.update;

import com.talnolio.javarebel.idea.plugin.settings.state.RebelSettingsService;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps the plug-in runnable across updates: an agent chosen by path that is gone (an update
 * removed it) gives way to the agent bundled with the plug-in.
 */
public class UpdateListener {

  private static final Log log = Log.getInstance(UpdateListener.class);

  public static void switchToEmbeddedIfRequired() {
    RebelSettingsService settings = RebelSettingsService.getInstance();
    String path = settings.getJavaRebelPath();
    if (!settings.isGriffin() && (path == null || !new File(path.trim()).isFile())) {
      log.info("Agent {} not found, switching to the bundled agent", path);
      settings.setGriffin(true);
    }
  }
}
