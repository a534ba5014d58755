/*
 * Mutable holder for the stored fields of an application (id, type, deployed version, update time,
 * editable flag) that converts to and from Properties. The editable flag is stored under the key
 * "edit", and only the type is validated.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class ApplicationInfo {
	private String id;
	private String type;
	
	private String deployedVersion;
	private Long updated;
	private Boolean editable;

	public ApplicationInfo() {
		this(null);
	}

	/**
	 * A null map leaves every field null; Properties from toProperties can be passed back in,
	 * since Properties is a Map.
	 */
	public ApplicationInfo(Map info) {
		if (info != null) {
			load(info);
		}
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		// Null means unset; any other value must be one of the three package types.
		if (type != null && !"JAR".equals(type) && !"WAR".equals(type) && !"EAR".equals(type)) {
			throw new IllegalArgumentException("Unknown type '" + type + "'");
		}
		this.type = type;
	}

	public String getDeployedVersion() {
		return deployedVersion;
	}

	public void setDeployedVersion(String deployedVersion) {
		this.deployedVersion = deployedVersion;
	}

	public Long getUpdated() {
		return updated;
	}

	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	/**
	 * Null fields are left out, so loading the result gives null back for them; updated is written
	 * as its decimal string.
	 */
	public Properties toProperties() {
		Properties info = new Properties();
		if (id != null) info.setProperty("id", id);
		if (type != null) info.setProperty("type", type);
		if (deployedVersion != null) info.setProperty("deployedVersion", deployedVersion);
		if (updated != null) info.setProperty("updated", updated.toString());
		if (editable != null) info.setProperty("edit", editable.toString());
		return info;
	}
	
	/**
	 * Id, type and deployed version are cast to String, so other value types fail; the type passes
	 * through setType and an unknown type throws.
	 */
	private void load(Map info) {
		this.id = (String)info.get("id");
		setType((String)info.get("type"));
		deployedVersion = (String)info.get("deployedVersion");
		updated = BooleanParams.toLong(info.get("updated"));
		editable = BooleanParams.toBoolean(info.get("edit"));
	}

}
