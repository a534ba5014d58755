/*
 * Bootstrap methods that link call sites to a reloadable target. A handle is resolved on the
 * current version of a class and wrapped in a ReloadableCallSite that records the class, name and
 * lookup modes. The site is passed to ForwardHelper.mutateCallSite before being returned.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.methodhandle.ForwardHelper;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.methodhandle.ReloadableCallSite;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Its first form extended sun.reflect.ForwardMAImpl, an accessor class that stands nowhere and that
 * javac 17 cannot take in a JDK package; the call sites need nothing from it.
 */
public final class ForwardCallSites {

  /**
   * Resolves against the current version of the caller's own lookup class, which is also recorded
   * as the site's owner.
   */
  public static CallSite makeSite(MethodHandles.Lookup lookup, String name, MethodType type, int lookupModes)
      throws NoSuchMethodException, IllegalAccessException {

    MethodHandle mh = MethodHandleBuilder.resolveHandle(VersionFacade.getCurrentClass(lookup.lookupClass()), name, type, lookupModes, lookup.lookupClass());
    ReloadableCallSite site = new ReloadableCallSite(mh, lookup.lookupClass(), name, lookupModes);
    ForwardHelper.mutateCallSite(site);
    return site;
  }

  /**
   * Same linkage, but the explicit owner replaces the lookup class both for resolution and as the
   * recorded owner.
   */
  public static CallSite makeConflictSite(MethodHandles.Lookup lookup, String name, MethodType type, Class<?> owner, int lookupModes)
      throws NoSuchMethodException, IllegalAccessException {

    MethodHandle mh = MethodHandleBuilder.resolveHandle(VersionFacade.getCurrentClass(owner), name, type, lookupModes, owner);
    ReloadableCallSite site = new ReloadableCallSite(mh, owner, name, lookupModes);
    ForwardHelper.mutateCallSite(site);
    return site;
  }

}
