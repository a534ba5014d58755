/*
 * Versioned object that stores a SharedOrigin link and a dummy flag in its own volatile fields. It
 * overrides the no-op hooks inherited from VersionedBase. The link is set with a compare-and-swap
 * from null, so the first origin installed wins. Reporting itself as updated sends its clones
 * through the migration path in VersionedBase.clone.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.facade.SharedOrigin;

public class SharedStateObject extends VersionedBase {

  /**
   * Resolved once during class initialization; any lookup failure becomes an
   * IllegalStateException, which makes class initialization fail.
   */
  private static final long offset = getMetaFieldOffset();

  private static long getMetaFieldOffset() {
    try {
      return UnsafeHelper.staticFieldOffset(SecureReflection.findField(SharedStateObject.class, "_jr$meta"));
    } catch (Exception e) {
      throw new IllegalStateException("Failed to find meta field offset", e);
    }
  }

  private volatile SharedOrigin _jr$meta;
  private volatile boolean _jr$dummy;

  public SharedStateObject() {
    super();
  }

  public SharedStateObject(VersionedBase orig) {
    super(orig);
  }

  @Override
  public final SharedOrigin _jr$gShr() {
    return _jr$meta;
  }

  @Override
  public final SharedOrigin _jr$sShr(SharedOrigin origin) {
    // The CAS succeeds only while the field is still null, so concurrent callers all get back
    // whichever origin landed first, and a later call with a different origin leaves the existing
    // one in place.
    if (_jr$meta == null)
      UnsafeHelper.compareAndSwapObject(this, offset, null, origin);
    return _jr$meta;
  }

  @Override
  public void _jr$xShr() {
    _jr$meta = null;
  }

  @Override
  public final boolean _jr$iUpd() {
    return true;
  }

  @Override
  public boolean _jr$iDum() {
    return _jr$dummy;
  }

  @Override
  public void _jr$sDum() {
    // The flag only ever goes from false to true, and once it is set the inherited _jr$iCur
    // reports false.
    _jr$dummy = true;
  }

}
