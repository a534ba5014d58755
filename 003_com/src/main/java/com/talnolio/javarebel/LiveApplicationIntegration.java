package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.ApplicationIntegration;

/**
 * Registers applications when the live integration is enabled.
 */
public class LiveApplicationIntegration
    implements ApplicationIntegration
{
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  /**
   * Registers an application
   * 
   * @param file the application to register
   */
  public void registerApplication(File file)
  {
    // Does nothing when the live integration is off, a setting read on every call.
    if (!com.talnolio.javarebel.live.LiveRebelConfig.isEnabled()) return;
    try
    {
      com.talnolio.javarebel.live.ApplicationRegistrar.registerFile(file);
    }
    catch (Throwable e)
    {
      // Any Throwable, errors included, is logged and never rethrown, so a failed registration
      // does not reach the caller.
      RebelLogger.log("Failed to register application '" + file + "':");
      LOG.error(e);
    }
  }
}
