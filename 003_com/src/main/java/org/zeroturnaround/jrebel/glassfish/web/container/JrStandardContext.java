package org.zeroturnaround.jrebel.glassfish.web.container;

public interface JrStandardContext {
	public void jrUpdateMappings();
}
