package com.talnolio.javarebel;

/**
 * Mode of a field lookup across object versions.
 */
enum FieldLookupMode {
  /**
   * StateTransfer passes only FIND to FieldStateTransfer.searchHierarchy.
   */
  FIND,
  SET,
  CLEAR
}
