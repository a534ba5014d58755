/*
 * Base class for an IDE's view of a module. Subclasses supply the storage and the module state,
 * while this class keeps rebel.xml settings as strings in that storage under fixed keys. Booleans
 * are written as text and parsed back, so each reader depends on the exact spelling its writer
 * uses.
 */
package com.talnolio.jrebel.ide.common;

import org.jetbrains.annotations.Nullable;

public abstract class IdeModule {

  private static final String KEY_CACHED_REBEL_XML = "savedRebelXmlContent";
  private static final String KEY_REBEL_XML_GENERATION_TYPE = "rebelXmlGenerationType";
  private static final String KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT = "rebelXmlExternalGenerationNoAutoconvert";

  public abstract IdeStorage storage();

  public abstract boolean isJRebelEnabled();

  public abstract boolean isRemoteServerSupportEnabled();

  public abstract void disableRemoteServerSupport();

  public abstract String getName();

  public String getSavedRebelXmlContent() {
    return storage().getString(KEY_CACHED_REBEL_XML);
  }

  public void setSavedRebelXmlContent(@Nullable String rebelXml) {
    storage().setString(KEY_CACHED_REBEL_XML, rebelXml);
  }

  public boolean isIdeRebelXmlGenerationType() {
    String generation = storage().getString(KEY_REBEL_XML_GENERATION_TYPE);

    // anything other than "external", including no value, means IDE generation
    return !"external".equals(generation);
  }

  public void setRebelXmlGenerationType(boolean ide) {
    // Only "external" is checked on read, so "ide" and an unset key both mean IDE generation.
    storage().setString(KEY_REBEL_XML_GENERATION_TYPE, ide ? "ide" : "external");
  }

  public void setExternalGenerationNoAutoconvert(boolean noAutoconvert) {
    storage().setString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT, String.valueOf(noAutoconvert));
  }

  public boolean isExternalGenerationNoAutoconvert() {
    // parseBoolean gives false for null or for any text other than a case-insensitive "true", so
    // an unset key reads as false.
    return Boolean.parseBoolean(storage().getString(KEY_EXTERNAL_GENERATION_NO_AUTOCONVERT));
  }
}
