/*
 * Logger factory that ignores the requested name and returns the one shared NOPLogger instance on
 * every call.
 */
package com.talnolio.jrebel.bundled.org.slf4j.helpers;

import com.talnolio.jrebel.bundled.org.slf4j.ILoggerFactory;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;

public class NOPLoggerFactory implements ILoggerFactory {

  @Override
  public Logger getLogger(String name) {
    return NOPLogger.NOP_LOGGER;
  }

}
