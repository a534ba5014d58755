/*
 * Supplies real shared state: _jr$gShr creates a SharedObjectState on first call into a transient
 * field, and _jr$iUpd returns true so clone and hashCode take their version-aware paths.
 */
package com.talnolio.jrebelbase;

import com.talnolio.jrebelbase.facade.SharedObjectState;

public class ReloadableObject extends VersionedObject {
  private transient SharedObjectState _jr$meta;

  public ReloadableObject() {
  }

  public ReloadableObject(VersionedObject org) {
    super(org);
  }

  @Override
  public final SharedObjectState _jr$gShr() {
    if (this._jr$meta == null) {
      this._jr$meta = SharedObjectState.create(this);
    }
    return this._jr$meta;
  }

  @Override
  public final void _jr$sShr(SharedObjectState meta) {
    this._jr$meta = meta;
  }

  @Override
  public final boolean _jr$iUpd() {
    return true;
  }
}
