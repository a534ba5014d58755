/*
 * Adapts the remoting integration interface by forwarding each call to a static helper or the
 * registry singleton, holding no state or logic of its own.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.remoting.RemotingAppListener;
import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class SDKRemotingIntegrationImpl implements RemotingIntegration {
	@Override
	public boolean handle(RemotingRequestFacade req, RemotingResponseFacade res) {
		// The boolean result comes straight from RemotingRequest.handle.
		return RemotingRequest.handle(req, res);
	}
	
	@Override
	public void registerListener(RemotingAppListener listener) {
		RemotingRegistry.getInstance().addListener(listener);
	}

	@Override
	public File getCacheRootDirectory() {
		return RemotingHelper.getCacheDir();
	}
}
