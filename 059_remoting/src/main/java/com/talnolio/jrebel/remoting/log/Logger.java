package com.talnolio.jrebel.remoting.log;

/**
 * Output of remoting: the IDE shows it in its remoting console.
 */
public interface Logger {

  void success(String msg);

  void echo(String msg);

  void debug(String msg);

  void warn(String msg);

  void error(String msg);

  void error(Throwable t);
}
