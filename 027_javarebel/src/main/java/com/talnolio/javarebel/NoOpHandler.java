/*
 * A ClassPathResolver that does nothing. Registrations are discarded, both describe methods return
 * null, tryRegister always reports false, and each lookup returns a newly allocated empty array.
 * Callers must therefore cope with null descriptions. Every method is final, so a subclass can add
 * members but cannot change this behaviour.
 */
package com.talnolio.javarebel;

import java.util.Collection;

public class NoOpHandler implements ClassPathResolver {
  public final void registerAll(Collection cookieInputs) {
  }

  @Override
  public final String describe(BaseCookie basecookie) {
    return null;
  }

  @Override
  public final String describeAll(BaseCookie[] basecookies) {
    return null;
  }

  @Override
  public final boolean tryRegister(String s, int i, String s1, boolean flag, BaseCookie basecookie) {
    return false;
  }

  @Override
  public final BaseCookie[] findMatching(String s, int i, String s1, boolean flag, BaseCookie[] basecookies) {
    return new BaseCookie[0];
  }

  @Override
  public final BaseCookie[] findAll(String s, int i, String s1, String s2) {
    return new BaseCookie[0];
  }

  @Override
  public final BaseCookie[] findWithFilter(String s, int i, String s1, boolean flag, HttpHeader header) {
    return new BaseCookie[0];
  }

  @Override
  public final void register(String s, int i, String s1, boolean flag, BaseCookie basecookie) {
  }
}
