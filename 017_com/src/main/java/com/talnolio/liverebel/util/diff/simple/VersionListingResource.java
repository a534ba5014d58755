/*
 * Holds one resource of a version listing: path, directory flag, optional CRC and optional raw
 * content. Instances are built from JSON, by the directory or file constructors, or through
 * setters. toString reports content only by its presence.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.bundled.org.json.simple.JSONObject;

/**
 * A simple JavaBean for defining a *single resource*.
 */
public class VersionListingResource {
	
	private String path;
	private boolean isDirectory;
	/**
	 * Null for directories and for files with no known checksum.
	 */
	private Long crc;
	private byte[] content;
	
	public VersionListingResource() {
	}
	
	public VersionListingResource(JSONObject jsonItem) {
		this.path = (String) jsonItem.get("path");
		// Absent keys leave crc null and isDirectory false; a crc that is not a Long or a flag
		// that is not a Boolean throws ClassCastException.
		if(jsonItem.containsKey("crc")) {
			this.crc = (Long) jsonItem.get("crc");
		}
		if(jsonItem.containsKey("isDirectory")) {
			this.isDirectory = ((Boolean) jsonItem.get("isDirectory")).booleanValue();
		}
	}
	
	/**
	 * Constructor for creating directory entries.
	 */
	public VersionListingResource(String path) {
		this.path = path;
		this.crc = null;
		this.isDirectory = true;
	}

	/**
	 * Constructor for creating normal files.
	 */
	public VersionListingResource(String path, Long crc) {
		this.path = path;
		this.crc = crc;
		this.isDirectory = false;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	public Long getCrc() {
		return crc;
	}
	
	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setCrc(Long crc) {
		this.crc = crc;
	}
	
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("VersionListingResource { path: ");
		sb.append(path);
		sb.append(", isDirectory: ");
		sb.append(isDirectory);
		sb.append(", crc: ");
		sb.append(crc);
		sb.append(content==null ? "" : ", content: provided");
		sb.append('}');
		return sb.toString();
	}
}
