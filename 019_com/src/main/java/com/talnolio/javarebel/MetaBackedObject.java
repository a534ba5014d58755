package com.talnolio.javarebel;

/**
 * Reloadable object that always reports itself as updatable and creates its shared state on
 * first request. Like ReloadableObject, it is skipped as a superclass by ReloadAwareReflection
 * and ClassDefiner.
 */
public class MetaBackedObject extends ReloadableObject {
  /** Transient, so the shared state is not serialized with the object. */
  private transient SharedState _jr$meta;

  public MetaBackedObject() {
  }

  public MetaBackedObject(ReloadableObject org) {
    super(org);
  }

  @Override
  public final SharedState _jr$gShr() {
    if (_jr$meta == null) {
      _jr$meta = SharedState.create(this);
    }
    return _jr$meta;
  }

  @Override
  public final void _jr$sShr(SharedState state) {
    _jr$meta = state;
  }

  @Override
  public final boolean _jr$iUpd() {
    return true;
  }
}
