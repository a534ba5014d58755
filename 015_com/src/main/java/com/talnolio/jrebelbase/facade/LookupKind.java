/*
 * Selects which Lookup find method findWithLookupKind calls for a handle.
 */
package com.talnolio.jrebelbase.facade;

enum LookupKind {
  VIRTUAL, CONSTRUCTOR, SPECIAL, STATIC;
}
