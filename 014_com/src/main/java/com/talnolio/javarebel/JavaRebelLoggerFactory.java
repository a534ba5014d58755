/*
 * Supplies LoggerFactory.getInstance() as the root logger that every cached adapter shares.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JavaRebelLoggerFactory extends CachingLoggerFactory{
  protected Logger createRootLogger() {
    return LoggerFactory.getInstance();
  }
}
