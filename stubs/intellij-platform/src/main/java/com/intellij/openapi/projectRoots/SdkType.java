// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.projectRoots.SdkType in its newer form
// (implements SdkTypeId) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3.
package com.intellij.openapi.projectRoots;

import org.jdom.Element;

import javax.swing.Icon;

public abstract class SdkType implements SdkTypeId {

  private final String myName;

  public SdkType(String name) {
    myName = name;
  }

  public abstract String suggestHomePath();

  public abstract boolean isValidSdkHome(String path);

  public String getVersionString(Sdk sdk) {
    return getVersionString(sdk.getHomePath());
  }

  public String getVersionString(String sdkHome) {
    return null;
  }

  public abstract String suggestSdkName(String currentSdkName, String sdkHome);

  public void setupSdkPaths(Sdk sdk) {
  }

  public boolean setupSdkPaths(Sdk sdk, SdkModel sdkModel) {
    setupSdkPaths(sdk);
    return true;
  }

  public abstract AdditionalDataConfigurable createAdditionalDataConfigurable(SdkModel sdkModel, SdkModificator sdkModificator);

  public abstract String getBinPath(Sdk sdk);

  public abstract String getToolsPath(Sdk sdk);

  public abstract String getVMExecutablePath(Sdk sdk);

  public abstract String getRtLibraryPath(Sdk sdk);

  public Sdk getEncapsulatedSdk(Sdk sdk) {
    return sdk;
  }

  public abstract void saveAdditionalData(SdkAdditionalData additionalData, Element additional);

  public SdkAdditionalData loadAdditionalData(Element additional) {
    return null;
  }

  public SdkAdditionalData loadAdditionalData(Sdk currentSdk, Element additional) {
    return loadAdditionalData(additional);
  }

  public String getName() {
    return myName;
  }

  public abstract String getPresentableName();

  public Icon getIcon() {
    return null;
  }

  public Icon getIconForExpandedTreeNode() {
    return getIcon();
  }

  public Icon getIconForAddAction() {
    return getIcon();
  }

  public boolean equals(Object o) {
    return this == o || o instanceof SdkType && myName.equals(((SdkType) o).myName);
  }

  public int hashCode() {
    return myName.hashCode();
  }

  public String toString() {
    return getName();
  }
}
