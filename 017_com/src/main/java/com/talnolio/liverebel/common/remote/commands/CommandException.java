package com.talnolio.liverebel.common.remote.commands;

/**
 * Fails a command task; the message says why, for the command center to show.
 */
public class CommandException extends RuntimeException {

  public CommandException(String message) {
    super(message);
  }
}
