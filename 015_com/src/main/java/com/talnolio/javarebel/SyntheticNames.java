/*
 * String constants for markers and special member names; CONSTRUCTOR_NAME and STATIC_INIT_NAME are
 * the JVM's names for constructors and static initializers.
 */
package com.talnolio.javarebel;

public interface SyntheticNames extends RebelConstants {

  String METHOD_MARKER = "$$M$";
  
  String CLASS_ANNOTATION_MARKER = "$$CA$";

  String CONSTRUCTOR_NAME = "<init>";

  String STATIC_INIT_NAME = "<clinit>";

  String REBEL_CLINIT_NAME = "_jr$$rebel_clinit";
  
  String SWITCH_MAP_FIELD = "$SwitchMap$";
  
  String SWITCH_TABLE_FIELD = "$SWITCH_TABLE$";

}
