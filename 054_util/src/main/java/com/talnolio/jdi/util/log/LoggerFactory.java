package com.talnolio.jdi.util.log;

/**
 * Hands out the loggers of the JDI wrapper library; the IDE's configuration chooses one.
 */
public abstract class LoggerFactory {

  public abstract Logger getLogger(String name);

}
