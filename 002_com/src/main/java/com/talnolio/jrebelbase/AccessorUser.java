/*
 * Interface with one no-argument, no-result method, jrUseGeneratedAccessor, which implementers run
 * on request.
 */
package com.talnolio.jrebelbase;

public interface AccessorUser {

  public void jrUseGeneratedAccessor();
}
