package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

/**
 * Superclass that reloadable classes get in place of Object (ClassNameConstants.rebelTypeName).
 * Rewritten classes and MetaBaseObject override the _jr$ hooks; without shared state an object is
 * its own origin, field origin and current version.
 */
public class Reloadable {

  public Reloadable() {
  }

  public Reloadable(Reloadable org) {
  }

  public boolean _jr$iUpd() {
    return false;
  }

  public boolean _jr$iLam() {
    return false;
  }

  public boolean _jr$iCur() {
    return !GetDefiningClass.isReloaded(getClass());
  }

  public final boolean _jr$iOrg() {
    return this == _jr$gOrg();
  }

  public final Reloadable _jr$gOrg() {
    InstanceState state = _jr$gShr();
    return state != null ? state.getOrigin() : this;
  }

  public final Reloadable _jr$gFOr() {
    InstanceState state = _jr$gShr();
    return state != null ? state.getFieldOrigin() : this;
  }

  /**
   * Null until a current instance is set on the shared state.
   */
  public final Reloadable _jr$gICu() {
    InstanceState state = _jr$gShr();
    return state != null ? state.getCurrent() : null;
  }

  public final void _jr$sICu(Reloadable current) {
    InstanceState state = _jr$gShr();
    if (state != null)
      state.setCurrent(current);
  }

  public final Reloadable _jr$gCur() {
    return VersionResolver.getCurrentVersion(this);
  }

  public final int _jr$hash() {
    return super.hashCode();
  }

  public InstanceState _jr$gShr() {
    return null;
  }

  public void _jr$sShr(InstanceState state) {
  }

  public void _jr$init() {
  }

  /**
   * Stores a field value of the named class level; this class has no fields of its own.
   */
  public Object _jr$xSCr(String name, Object value, boolean reset, int index) {
    return null;
  }

  /**
   * StateTransferConstants result for the field at index of the named class level.
   */
  public int _jr$xHas(String name, int index) {
    return StateTransferConstants.RESULT_FAILED;
  }

  public boolean _jr$xAny() {
    return false;
  }

  /** Dynamic-instance check that 019 JrMethodCalls emits; plain objects are not dynamic. */
  public boolean _jr$iDyn() {
    return false;
  }

  /** Clears the fields before _jr$init re-runs (019 EnumTransfer, JrMethodCalls). */
  public void _jr$null() {
  }

  /** Called on an instance made without running its constructor, once it is registered in its module. */
  public void javeleon$$updated() {
  }

  public void javeleon$$clearCache() {
  }
}
