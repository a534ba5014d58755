/*
 * Fluent builder for UserMetadata. Every field starts as an empty string, so fields that are never
 * set reach the message as "" and not as null. A setter can still store null explicitly. Each
 * setter returns the same builder, so calls can be chained before build().
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadataBuilder {
	private String rebelUser = "";
	private String ide = "";
	private String ideProduct = "";
	private String ideVersion = "";
	private String idePluginVersion = "";

	public UserMetadataBuilder() {
	}

	public UserMetadataBuilder setRebelUser(String rebelUser) {
		this.rebelUser = rebelUser;
		return this;
	}

	public UserMetadataBuilder setIde(String ide) {
		this.ide = ide;
		return this;
	}

	public UserMetadataBuilder setIdeProduct(String ideProduct) {
		this.ideProduct = ideProduct;
		return this;
	}

	public UserMetadataBuilder setIdeVersion(String ideVersion) {
		this.ideVersion = ideVersion;
		return this;
	}

	public UserMetadataBuilder setIdePluginVersion(String idePluginVersion) {
		this.idePluginVersion = idePluginVersion;
		return this;
	}

	public UserMetadata build() {
		return new UserMetadata(rebelUser, ide, ideProduct, ideVersion,
				idePluginVersion);
	}
}
