/*
 * Builds a ClassMetaImpl for its type on the first getResolved call and then returns that cached
 * instance; the constructor's type serves as both target and current type.
 */
package com.talnolio.jrebelbase.meta;

public class ClassMetaHolder extends VersionedMeta {

  private ClassMeta2 cachedMeta;

  ClassMetaHolder(Class<?> type) {
    super(type, null);
  }

  @Override
  public ClassMeta2 getResolved() {
    if (cachedMeta == null) {
      cachedMeta = new ClassMetaImpl(type);
    }
    return cachedMeta;
  }

  @Override
  public Class<?> getTargetType() {
    return type;
  }

  @Override
  public Class<?> getCurrentType() {
    return type;
  }
}
