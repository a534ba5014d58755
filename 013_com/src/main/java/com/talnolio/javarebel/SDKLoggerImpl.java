/*
 * Adapts the SDK Logger interface by passing each call unchanged to the matching static RebelLog
 * method.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;

public class SDKLoggerImpl implements Logger {
  public void echo(String string) {
    RebelLog.echo(string);
  }

  public void echo() {
    RebelLog.echo();
  }

  public void error(Throwable throwable) {
    RebelLog.error(throwable);
  }

  public void errorEcho(Throwable throwable) {
    RebelLog.errorEcho(throwable);
  }

  public void log(String string) {
    RebelLog.log(string);
  }
}
