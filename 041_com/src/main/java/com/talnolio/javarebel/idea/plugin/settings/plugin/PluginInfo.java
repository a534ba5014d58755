/*
 * Read-only metadata describing one plugin: identity, descriptive text, category, version notes
 * and flags. It is Serializable so that collections of it can be read back from a cached object
 * file by PluginCache.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.jrebel.conf.bus.Item;

import java.io.Serializable;

public interface PluginInfo extends Serializable {

  public String getJarName();

  public String getClassName();

  public String getId();

  public String getName();

  public String getDescription();

  public String getAuthor();

  public String getWebsite();

  public Item getCategory();

  public String getSupportedVersions();

  public String getTestedVersions();

  public boolean isEnabledByDefault();

  public boolean isDisabledByDefault();

  public boolean is3rdParty();

  public boolean isCorePlugin();

  public boolean isHtmlDescription();

}
