/*
 * Unencrypted session used when the request has no MAC header and the server has no password; it
 * hands back the request and response it was built with, unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class PlainRemotingSession implements RemotingSession {

	private final RemotingRequestFacade request;
	private final RemotingResponseFacade response;

	public PlainRemotingSession(RemotingRequestFacade request, RemotingResponseFacade response) {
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
