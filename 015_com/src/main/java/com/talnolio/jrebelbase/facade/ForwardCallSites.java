package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.methodhandle.ForwardingCallSite;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import sun.reflect.ForwardMAImpl;

public final class ForwardCallSites extends ForwardMAImpl {

  /**
   * Resolves the target against the current version of the lookup class, but the site records the
   * lookup class itself. The site is retargeted before it is returned.
   */
  public static CallSite makeSite(MethodHandles.Lookup lookup, String name, MethodType type, int lookupModes)
      throws NoSuchMethodException, IllegalAccessException {

    MethodHandle mh = MethodHandleBuilder.resolveHandle(ReloadVersions.getCurrentClass(lookup.lookupClass()), name, type, lookupModes, lookup.lookupClass());
    ForwardingCallSite site = new ForwardingCallSite(mh, lookup.lookupClass(), name, lookupModes);
    MethodHandleBuilder.retargetCallSite(site);
    return site;
  }

  /**
   * Same as makeSite, but both resolution and the recorded class use owner rather than the lookup
   * class.
   */
  public static CallSite makeConflictSite(MethodHandles.Lookup lookup, String name, MethodType type, Class<?> owner, int lookupModes)
      throws NoSuchMethodException, IllegalAccessException {

    MethodHandle mh = MethodHandleBuilder.resolveHandle(ReloadVersions.getCurrentClass(owner), name, type, lookupModes, owner);
    ForwardingCallSite site = new ForwardingCallSite(mh, owner, name, lookupModes);
    MethodHandleBuilder.retargetCallSite(site);
    return site;
  }

}
