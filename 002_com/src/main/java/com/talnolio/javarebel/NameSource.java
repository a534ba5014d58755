/*
 * Exposes a member's owner, name and descriptor together with a source name and a target name.
 */
package com.talnolio.javarebel;

public interface NameSource {
  String getOwner();
  String getName();
  String getDescriptor();
  String getSourceName();
  String getTargetName();
}
