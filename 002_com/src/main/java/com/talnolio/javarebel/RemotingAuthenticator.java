/*
 * Chooses between an encrypted and a plain remoting session by checking whether the request
 * carries x-rebel-mac and whether a server password is configured.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingAuthenticator {

	public static final String PASSWORD_KEY = "remote_password";

	public static boolean alwaysReadPassword = false;

	/**
	 * Read once at class load; setting alwaysReadPassword makes each session re-read it instead.
	 */
	private static final String remotePassword = readRemotePassword();

	private static String readRemotePassword() {
		// The plugin configuration wins; the preferences in the metadata file are consulted only
		// when it gives null.
		String password = PluginConfig.getRemotingPassword();
		if (password == null) {
			password = PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).get(PASSWORD_KEY);
		}
		LoggerFactory.getLogger("Remoting").info("Got remoting password: " + (password != null));
		return password;
	}

	private static String getRemotePassword() {
		if (alwaysReadPassword) {
			return readRemotePassword();
		}
		return remotePassword;
	}
	public static RemotingSession createSession(
			RemotingRequestFacade request, RemotingResponseFacade response, RemotingApp app
	) {
		HeaderMap headers = new HeaderMap(request);
		String password = getRemotePassword();
		// A MAC header needs a non-empty password. Without a MAC header, any non-null password,
		// even an empty string, is rejected. So an empty password refuses both kinds of request,
		// and only a null password allows plain sessions.
		if (headers.containsHeader("x-rebel-mac")) {
			if (password == null || password.length() == 0) {
				DeploymentTimes.markServerPassMissingTime();
				throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED",
						"Synchronization failed: password not matching on server.");
			}
			return new EncryptedRemotingSession(request, response, password);
		} else if (password != null) {
			DeploymentTimes.markIdePassMissingTime();
			throw new RemotingException("ERR_AUTHORISATION_REQUIRED",
					"Synchronization failed: remote server requires authentication (password)");
		} else {
			return new PlainRemotingSession(request, response);
		}
	}

}
