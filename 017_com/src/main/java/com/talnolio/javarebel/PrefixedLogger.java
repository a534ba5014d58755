/*
 * Wraps another Logger and puts a fixed prefix in front of the text of every message-carrying call
 * (log, trace, echo, createStopWatch). Calls without text or with only a Throwable, and the
 * enabled checks, go straight to the delegate. The prefix is fixed when the wrapper is built.
 * prefix and productPrefix return new wrappers around the same delegate with text appended, so
 * deriving a logger never stacks wrappers.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Logger that prepends a certain prefix to every message.
 */
public class PrefixedLogger implements Logger {
  
  /**
   * The product name followed by a hyphen; it is used both to detect and to build product-tagged
   * prefixes.
   */
  private static final String productTag = RebelLogger.PRODUCT_NAME + "-";
  
  private final Logger delegate;
  private final String prefix;
  private final boolean prefixWithProduct;
  
  /**
   * @param delegate underlying logger to send all messages to.
   * @param prefixWithProduct if set, <i>productTag</i> is put at the
   * beginning of the prefix unless the prefix already starts with it.
   */
  public PrefixedLogger(Logger delegate, String prefix, boolean prefixWithProduct) {
    this.delegate = delegate;
    // With the flag set, prefix "Core" becomes productTag + "Core: ". A prefix that already starts
    // with productTag is kept unchanged and gets no ": " suffix. The prefix must be non-null
    // whenever the flag is set.
    if (prefixWithProduct && !prefix.startsWith(productTag)) {
      prefix = productTag + prefix + ": ";
    }
    this.prefix = prefix;
    this.prefixWithProduct = prefixWithProduct;
  }

  @Override
  public StopWatch createStopWatch(String message) {
    return delegate.createStopWatch(prefix + message);
  }

  @Override
  public void echo(String message) {
    delegate.echo(prefix + message);
  }

  @Override
  public void echoPrefix(String message) {
    // When the flag was set, the stored prefix already begins with productTag, so only the prefix
    // is added here. Otherwise productTag is added for this one message only.
    if (this.prefixWithProduct) {
      delegate.echo(prefix + message);
    } else {
      delegate.echo(productTag + prefix + message);
    }
  }

  @Override
  public void echo() {
    delegate.echo();
  }

  @Override
  public void error(Throwable throwable) {
    delegate.error(throwable);
  }

  @Override
  public void errorEcho(Throwable throwable) {
    delegate.errorEcho(throwable);
  }

  @Override
  public void errorTrace(Throwable throwable) {
    delegate.errorTrace(throwable);
  }

  @Override
  public boolean isEnabled() {
    return delegate.isEnabled();
  }

  @Override
  public boolean isTraceEnabled() {
    return delegate.isTraceEnabled();
  }

  @Override
  public void log(String message) {
    delegate.log(prefix + message);
  }

  @Override
  public void trace(String message) {
    delegate.trace(prefix + message);
  }

  @Override
  public Logger prefix(String message) {
    // The text is appended with no separator, so "A: " + "B" gives "A: B". The new logger wraps
    // the original delegate, not this wrapper, so the prefix is applied once.
    return new PrefixedLogger(delegate, prefix + message, false);
  }

  @Override
  public Logger productPrefix(String message) {
    // The combined prefix still gets productTag and ": " added if it does not already start with
    // productTag.
    return new PrefixedLogger(delegate, prefix + message, true);
  }

}
