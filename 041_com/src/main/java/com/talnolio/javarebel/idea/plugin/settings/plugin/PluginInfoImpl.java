package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * What a plugin jar tells about its plugin, filled in by {@link PluginUtil}.
 */
public class PluginInfoImpl implements PluginInfo {

  private static final long serialVersionUID = 1L;

  private String jarName;
  private String className;
  private String id;
  private String name;
  private String description;
  private String author;
  private String website;
  private Item category = PluginCategory.DEFAULT;
  private String supportedVersions;
  private String testedVersions;
  /** TRUE or FALSE when plugin.properties says so, null when it does not name the plugin. */
  private Boolean enabledByDefault;
  private boolean corePlugin;

  public String getJarName() {
    return jarName;
  }

  public void setJarName(String jarName) {
    this.jarName = jarName;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public Item getCategory() {
    return category;
  }

  public void setCategory(Item category) {
    this.category = category;
  }

  public String getSupportedVersions() {
    return supportedVersions;
  }

  public void setSupportedVersions(String supportedVersions) {
    this.supportedVersions = supportedVersions;
  }

  public String getTestedVersions() {
    return testedVersions;
  }

  public void setTestedVersions(String testedVersions) {
    this.testedVersions = testedVersions;
  }

  public boolean isEnabledByDefault() {
    return Boolean.TRUE.equals(enabledByDefault);
  }

  public boolean isDisabledByDefault() {
    return Boolean.FALSE.equals(enabledByDefault);
  }

  public void setEnabledByDefault(boolean enabledByDefault) {
    this.enabledByDefault = enabledByDefault;
  }

  /** A plugin that plugin.properties of the agent does not name. */
  public boolean is3rdParty() {
    return enabledByDefault == null && !corePlugin;
  }

  public boolean isCorePlugin() {
    return corePlugin;
  }

  public void setCorePlugin(boolean corePlugin) {
    this.corePlugin = corePlugin;
  }

  public boolean isHtmlDescription() {
    return description != null && description.trim().toLowerCase().startsWith("<html>");
  }

  @Override
  public String toString() {
    return "PluginInfo[" + id + ", " + jarName + "]";
  }
}
