/*
 * Sends each message to the remoting console and, for most levels, to the plugin log through one
 * shared RebelLog. success and echo go to the log as info. warn is shown in the console as an
 * error but logged as a warning.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;

import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;

/**
 * Logs the message to the Remoting console and to logs.
 */
public class RemotingLogger implements Logger {
  
  private final static RebelLog log = RebelLog.getInstance(RemotingLogger.class);
  
  public void success(String msg) {
    RemotingConsole.success(msg);
    log.info(msg);
  }
  
  
  public void echo(String msg) {
    RemotingConsole.echo(msg);
    log.info(msg);
  }


  public void debug(String msg) {
    // Debug output goes only to the console and never reaches the plugin log.
    RemotingConsole.debug(msg);
  }

  public void warn(String msg) {
    RemotingConsole.error(msg);
    log.warn(msg);
  }

  public void error(String msg) {
    RemotingConsole.error(msg);
    log.error(msg);
  }

  public void error(Throwable t) {
    RemotingConsole.error(t);
    log.error(t);
  }
}
