/*
 * Holds the settings of one remoting setup as public, mutable fields, and toString renders all of
 * them on one line.
 */
package org.zeroturnaround.javarebel;

public class RemotingConf {
	public static final String FILENAME = "rebel-remote.xml";
	
	public String  id;
	public String  url;
	public java.io.File rootDir;     
	public java.io.File deploymentDir;
	public java.io.File classpathDestination;
	public java.io.File webDestination;
	public String  deploymentId;
	public String  sessionId;
	public java.util.Map     classpathHashes;
	public java.util.Map     webHashes;
	public java.net.URL rebelRemote;

	/**
	 * String concatenation prints null fields as the text null, so a partly filled config still
	 * renders without error.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("RebelRemoteConf {");
		sb.append("id=" + id);
		sb.append(", url=" + url);
		sb.append(", rootDir=" + rootDir);
		sb.append(", deploymentDir=" + deploymentDir);
		sb.append(", classpathDestination=" + classpathDestination);
		sb.append(", webDestination=" + webDestination);
		sb.append(", deploymentId=" + deploymentId);
		sb.append(", sessionId=" + sessionId);
		sb.append(", classpathHashes=" + classpathHashes);
		sb.append(", webHashes=" + webHashes);
		sb.append(", rebelRemote=" + rebelRemote);
		sb.append(" }");
		return sb.toString();
	}
}
