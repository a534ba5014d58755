/*
 * Abstract Meta for class types; subclasses supply the resolved per-version view through
 * getResolved.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.reload.Changeset;

/**
 * Something that represents a class.
 */
public abstract class ClassMeta extends Meta {

  ClassMeta(Class<?> type, Changeset reloadInfo) {
    super(type, reloadInfo);
  }

  public abstract ResolvedClass getResolved();
}
