package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;

/**
 * Base class for the remoting operations chosen by RemotingContext2. The constructor copies the
 * app and the resolved, possibly decrypted, headers from the context so that subclasses can build
 * a RemotingResponse in execute.
 */
public abstract class RemotingCommand {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  protected final RemotingContext2 context;
  protected final RemotingApp app;
  protected final HeaderMap headers;

  public RemotingCommand(RemotingContext2 context) {
    this.context = context;
    this.app = context.getApp();
    this.headers = context.getHeaders();
  }

  public abstract RemotingResponse execute();
}
