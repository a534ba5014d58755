package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

/**
 * Base of the objects whose class may be reloaded (RuntimeNames.RUNTIME_OWNER). Instrumented
 * classes override the _jr$ methods (see JrMethodCalls); without shared state an object is its
 * own original and current version.
 */
public class ReloadableObject {

  public ReloadableObject() {
  }

  public ReloadableObject(ReloadableObject org) {
  }

  public boolean _jr$iUpd() {
    return false;
  }

  public boolean _jr$iDyn() {
    return false;
  }

  public boolean _jr$iCur() {
    return !GetDefiningClass.isReloaded(getClass());
  }

  public final boolean _jr$iOrg() {
    return this == _jr$gOrg();
  }

  public final ReloadableObject _jr$gOrg() {
    SharedState state = _jr$gShr();
    return state != null ? state.getOriginal() : this;
  }

  public final ReloadableObject _jr$gFOr() {
    SharedState state = _jr$gShr();
    return state != null ? state.getOriginal() : this;
  }

  public final void _jr$sICu(ReloadableObject current) {
    SharedState state = _jr$gShr();
    if (state != null) {
      state.setCurrent(current);
    }
  }

  public final ReloadableObject _jr$gICu() {
    SharedState state = _jr$gShr();
    return state != null ? state.getCurrent() : this;
  }

  public final ReloadableObject _jr$gCur() {
    return VersionUtils.getCurrentVersion(this);
  }

  /** The identity hash, not an overridden hashCode. */
  public final int _jr$hash() {
    return System.identityHashCode(this);
  }

  public SharedState _jr$gShr() {
    return null;
  }

  public void _jr$sShr(SharedState state) {
  }

  public void _jr$init() {
  }

  public void _jr$null() {
  }

  public Object _jr$xSCr(String key, Object value, boolean init, int index) {
    return null;
  }

  public int _jr$xHas(String key, int index) {
    return 2;
  }

  public boolean _jr$xAny() {
    return _jr$gFOr() == this;
  }

  public void javeleon$$clearCache() {
  }
}
