package org.zeroturnaround.javarebel.integration.spring.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.PropertyResourceConfigurerHelper;

/**
 * The files that Spring integrations monitor outside of bean definitions; each check refreshes
 * their time stamps so the next reload compares against them.
 */
public class ResourceMonitorHelper {

  /** PropertyResourceConfigurerHelper.WatchedProperties of the monitored files. */
  private static final List monitored = Collections.synchronizedList(new ArrayList());

  public static void checkAndReloadResources() {
    Object[] all = monitored.toArray();
    for (int i = 0; i < all.length; i++) {
      ((PropertyResourceConfigurerHelper.WatchedProperties) all[i]).checkChanged();
    }
  }
}
