/*
 * Declares a settable string value with a description, readiness and enabled checks, and
 * context-based resolution.
 */
package com.talnolio.javarebel;

/**
 * Provides resolver protocol.
 */
public interface ValueSource {

  public void setValue(String value) throws ValueException;

  public String getValue();

  public String getDescription();

  public boolean isReady();

  public boolean isEnabled();

  public String resolve(ResolveContext context, ResolveOptions options) throws DataException;

}
