/*
 * Adapts an HttpResponse to RemotingResponseFacade by passing header writes and the output stream
 * straight through to the wrapped response.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class ServletResponseFacade implements RemotingResponseFacade {

	private HttpResponse response;

	ServletResponseFacade(HttpResponse response) {
		this.response = response;
	}

	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

}
