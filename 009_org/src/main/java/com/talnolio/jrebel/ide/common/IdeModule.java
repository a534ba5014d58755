/*
 * Gives each IDE module a set of settings kept in its own IdeStorage: a saved rebel.xml text with
 * the build tool it came from, whether rebel.xml is generated by the IDE or externally, and a
 * no-autoconvert flag for external generation. Subclasses supply the storage and the module facts.
 * The concrete methods here only turn values into strings under fixed keys and read them back.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public abstract class IdeModule {

  private static final String KEY_CACHED_REBEL_XML = "savedRebelXmlContent";
  private static final String KEY_CACHED_REBEL_XML_BUILD_TOOL = "savedRebelXmlBuildTool";
  private static final String KEY_REBEL_XML_GENERATION_TYPE = "rebelXmlGenerationType";
  private static final String KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT = "rebelXmlExternalGenerationNoAutoconvert";

  public abstract IdeStorage storage();
  /**
   * Is JRebel enabled for this Module.
   *
   * @return true if enabled
   */
  public abstract boolean isJRebelEnabled();

  /**
   * Is remote server support enabled in the module.
   *
   * @return true if it's enabled
   */
  public abstract boolean isRemoteServerSupportEnabled();

  /**
   * Disable remote server support in the module.
   */
  public abstract void disableRemoteServerSupport();

  /**
   * Get name of the module in IDE.
   *
   * @return name of the module
   */
  public abstract String getName();

  @Nullable
  public String getSavedRebelXmlContent() {
    return storage().getString(KEY_CACHED_REBEL_XML);
  }

  private void setSavedRebelXmlContent(@Nullable String rebelXml) {
    storage().setString(KEY_CACHED_REBEL_XML, rebelXml);
  }

  /**
   * Clears both keys together, just as setSavedRebelXml writes both together, so the content and
   * the build tool stay paired.
   */
  public void clearSavedRebelXml() {
    setSavedRebelXmlContent(null);
    setSavedRebelXmlBuildTool(null);
  }

  public void setSavedRebelXml(@NotNull String rebelXml, @NotNull BuildTool buildTool) {
    setSavedRebelXmlContent(rebelXml);
    setSavedRebelXmlBuildTool(buildTool);
  }

  public boolean isIdeRebelXmlGenerationType() {
    // Any value other than the exact text external counts as IDE generation, so a module with no
    // stored value defaults to IDE.
    String generation = storage().getString(KEY_REBEL_XML_GENERATION_TYPE);
    return !"external".equals(generation);
  }

  public void setRebelXmlGenerationType(boolean ide) {
    storage().setString(KEY_REBEL_XML_GENERATION_TYPE, ide ? "ide" : "external");
  }

  public void setExternalGenerationNoAutoconvert(boolean noAutoconvert){
    storage().setString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT, String.valueOf(noAutoconvert));
  }

  public boolean isExternalGenerationNoAutoconvert() {
    // Boolean.parseBoolean returns false for null or for any text except true (ignoring case), so
    // an unset flag reads as false.
    return Boolean.parseBoolean(storage().getString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT));
  }

  @Nullable
  public BuildTool getSavedRebelXmlBuildTool() {
    return BuildTool.find(storage().getString(KEY_CACHED_REBEL_XML_BUILD_TOOL));
  }

  private void setSavedRebelXmlBuildTool(@Nullable BuildTool buildTool) {
    // Stores the build tool by its name, and getSavedRebelXmlBuildTool turns that name back into a
    // BuildTool through BuildTool.find.
    storage().setString(KEY_CACHED_REBEL_XML_BUILD_TOOL, buildTool == null ? null : buildTool.getName());
  }

  @Override
  public String toString() {
    return "IdeModule [getName()=" + getName() + "]";
  }
}
