package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

/**
 * The module has no JRebel facet, which remote server support needs.
 */
public class JRebelFacetMissing extends RemotingIllegalStateException {

	private static final long serialVersionUID = 1L;

	public JRebelFacetMissing(String message) {
		super(message);
	}
}
