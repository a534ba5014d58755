package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;

/**
 * Base for request handlers. The constructor copies the remoting app and headers out of the given
 * context into final fields, so subclasses read them directly. Each subclass implements process to
 * produce a RemotingResponse.
 */
public abstract class RemotingHandler {
	private static final Logger log = LoggerFactory.getInstance().productPrefix(
			"Remoting");

	protected final RemotingHandler2 context;
	protected final RemotingApp remotingApp;
	protected final HeaderMap store;

	public RemotingHandler(RemotingHandler2 context) {
		this.context = context;
		this.remotingApp = context.getRemotingApp();
		this.store = context.getHeaders();
	}

	public abstract RemotingResponse process();
}
