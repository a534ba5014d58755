/*
 * Contract for looking up and storing resource entries keyed by application name, revision, entry
 * name and a resource flag, plus merging new entries into existing ones and formatting entries as
 * text.
 */
package com.talnolio.javarebel;

import java.util.Collection;

public interface ResourceResolver {
  
  /**
   * Separator fixed to the slash character.
   */
  char SEPARATOR = "/".charAt(0);
  
  /**
   * Get matching resources
   */
  ResourceEntry[] lookupEntries(String appName, int revision, String name, boolean resource, ErrorMessage error) throws ResolverException, IllegalArgumentException;
  
  /**
   * Store a single entry
   */
  void storeEntry(String appName, int revision, String name, boolean resource, ResourceEntry e) throws ResolverException, IllegalArgumentException;
  
  /**
   * Store multiple entries
   */
  void storeAll(Collection entries);
  
  ResourceEntry[] mergeEntries(String appName, int revision, String name, boolean resource, ResourceEntry[] newEntries);
  
  String formatEntry(ResourceEntry e);
  
  String formatEntries(ResourceEntry[] entries) throws IllegalArgumentException;
  
}
