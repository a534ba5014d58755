/*
 * Read-only holder for the user name and IDE details reported with messages. UserMetadataBuilder
 * assembles it.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadata {

	public final String rebelUser;

	public final String ide;

	public final String ideProduct;

	public final String ideVersion;

	public final String idePluginVersion;

	public UserMetadata(String rebelUser, String ide, String ideProduct, String ideVersion, String idePluginVersion) {
		this.rebelUser = rebelUser;
		this.ide = ide;
		this.ideProduct = ideProduct;
		this.ideVersion = ideVersion;
		this.idePluginVersion = idePluginVersion;
	}
}
