package com.talnolio.javarebel.profile;

/**
 * Source of configuration properties that a profile may supply (BaseProfile.getPropertyResolver);
 * RebelProperties falls back to FilePropertyResolver when the profile gives none.
 */
public interface PropertyResolver {

  /** @return raw property value, or null when not set */
  String getProperty(String propertyName);
}
