package com.talnolio.jrebelbase.facade;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.methodhandle.ReloadableCallSite;

/**
 * Bootstrap of the conflict sites that CallSiteRewriter emits. The site type has its reference
 * arguments erased to Object; the member is looked up by its original descriptor on the current
 * version of owner and adapted to the site type.
 */
public final class ConflictSiteFactory {

  private ConflictSiteFactory() {
  }

  public static CallSite makeConflictSite(MethodHandles.Lookup lookup, String name, MethodType type, Class<?> owner, int refKind, String descriptor)
      throws NoSuchMethodException, IllegalAccessException {
    Class<?> current = VersionFacade.getCurrentClass(owner);
    MethodHandle mh = MethodHandleBuilder.resolveByDescriptor(current, name, type, refKind, owner, descriptor);
    ReloadableCallSite site = new ReloadableCallSite(mh, owner, name, refKind);
    MethodHandleBuilder.setGuardedTarget(site, current, mh);
    return site;
  }
}
