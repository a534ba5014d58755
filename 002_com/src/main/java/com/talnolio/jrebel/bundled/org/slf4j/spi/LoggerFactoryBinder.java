/*
 * Contract for code that supplies an ILoggerFactory along with a string accessor for that
 * factory's class.
 */
package com.talnolio.jrebel.bundled.org.slf4j.spi;

import com.talnolio.jrebel.bundled.org.slf4j.ILoggerFactory;

public interface LoggerFactoryBinder {

  ILoggerFactory getLoggerFactory();

  String getLoggerFactoryClassStr();
}
