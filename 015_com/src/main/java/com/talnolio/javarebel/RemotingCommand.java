/*
 * Base for request commands: the constructor copies the request's module and headers into fields,
 * and subclasses build the response in execute.
 */
package com.talnolio.javarebel;

public abstract class RemotingCommand {
  protected final RemotingRequest remoting;
  protected final RemotingModule module;
  protected final RequestHeaders headers;

  public RemotingCommand(RemotingRequest remoting) {
    this.remoting = remoting;
    this.module = remoting.getModule();
    this.headers = remoting.getHeaders();
  }

  public abstract RemotingResponse execute() throws Exception;
}
