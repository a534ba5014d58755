/*
 * Passes the original request and response through unchanged. RemotingFacadesFactory uses it when
 * a request carries neither a MAC nor encrypted headers and no authentication is demanded.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class PlainRemotingFacades implements RemotingFacadePair {

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;

  public PlainRemotingFacades(RemotingRequestFacade request, RemotingResponseFacade response) {
    this.request = request;
    this.response = response;
  }

  @Override
  public RemotingRequestFacade getRequest() {
    return request;
  }

  @Override
  public RemotingResponseFacade getResponse() {
    return response;
  }
}
