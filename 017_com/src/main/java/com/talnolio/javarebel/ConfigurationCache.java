/*
 * Looks up and stores loaded configurations by descriptor URL for ConfigLoader.
 */
package com.talnolio.javarebel;

import java.net.URL;

public interface ConfigurationCache {
  
  public RebelConfiguration getConfiguration(URL resourceUrl);
  public void putConfiguration(URL resourceUrl, RebelConfiguration configuration);

}
