// Compile-only stand-in for the IntelliJ platform interface com.intellij.ide.plugins.IdeaPluginDescriptor in its newer
// form (isEnabled()) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.ide.plugins;

import com.intellij.openapi.components.ComponentConfig;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;

import org.jdom.Element;

public interface IdeaPluginDescriptor extends PluginDescriptor {

  File getPath();

  String getDescription();

  String getChangeNotes();

  String getName();

  PluginId[] getDependentPluginIds();

  PluginId[] getOptionalDependentPluginIds();

  String getVendor();

  String getVersion();

  String getResourceBundleBaseName();

  String getCategory();

  Element getActionsDescriptionElement();

  ComponentConfig[] getAppComponents();

  ComponentConfig[] getProjectComponents();

  ComponentConfig[] getModuleComponents();

  String getVendorEmail();

  String getVendorUrl();

  String getUrl();

  HelpSetPath[] getHelpSets();

  String getVendorLogoPath();

  boolean getUseIdeaClassLoader();

  String getDownloads();

  String getSinceBuild();

  String getUntilBuild();

  boolean isEnabled();
}
