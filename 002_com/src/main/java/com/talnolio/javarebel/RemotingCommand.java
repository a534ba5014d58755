package com.talnolio.javarebel;

/**
 * Common interface for all the commands executed by a Remoting request.
 */
public abstract class RemotingCommand {

  protected final RemotingRequest request;
  protected final RemotingApp context;
  protected final HeaderMap headers;

  public RemotingCommand(RemotingRequest request) {
    this.request = request;
    this.context = request.getContext();
    this.headers = request.getHeaders();
  }
  
  public abstract RemotingResponse execute() throws Exception;
}
