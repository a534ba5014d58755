/*
 * Pairs a Resource with its Config as an immutable holder; the constructor rejects null for
 * either, so neither getter ever returns null, and toString prints them as resource, colon,
 * config.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public class ResourceEntry2 {
	private final Resource resource;
	private final Config conf;
	
	public ResourceEntry2(Resource resource, Config conf) {
		if (resource == null) throw new IllegalArgumentException("Resource is required");
		if (conf == null) throw new IllegalArgumentException("Conf is required");
		this.resource = resource;
		this.conf = conf;
	}
	
	public Resource getResource() {
		return resource;
	}
	
	public Config getConf() {
		return conf;
	}
	
	public String toString(){
		return resource + ": " + conf;
	}
}
