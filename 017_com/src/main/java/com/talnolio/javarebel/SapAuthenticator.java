/*
 * Optional authorization gate for remoting commands, turned on by the
 * rebel.remoting.sapAuthenticator system property. When enabled, a request without a non-blank
 * Authorization header gets a challenge response. A request with the header has it forwarded to
 * the URL from RemotingIntegrationFactory. A 2xx status lets the command proceed, while other
 * statuses and IO errors become RemotingExceptions.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.AccessController;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;

public class SapAuthenticator {
	private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	// returns null if the authenticator is disabled or authorization succeeded.
	public RemotingResponse authenticate(RemotingCommand command) throws RemotingException {
		// When disabled, no header is checked and null lets the caller continue.
		if (!isEnabled()) {
			return null;
		}

		String authorizationHeader = command.request.getHeader("Authorization");
		// A header of only whitespace counts as missing and is answered with a challenge.
		if (authorizationHeader != null && authorizationHeader.trim().length() != 0) {
			authorizeWithSap(authorizationHeader);
		} else {
			return createAuthChallenge();
		}
		return null;
	}

	private boolean isEnabled() {
		// Boolean.valueOf gives true only for "true" in any case; an unset property gives null and
		// therefore false.
		return Boolean.valueOf(getSystemProperty("rebel.remoting.sapAuthenticator"));
	}

	private static String getSystemProperty( final String property ) {
		// doPrivileged lets the read run with this code's permissions under a security manager,
		// rather than needing every caller on the stack to hold the permission.
		return (String) AccessController.doPrivileged( new PropertyAction( property ) );
	}

	@SuppressWarnings("deprecation")
	private void authorizeWithSap(String authorizationHeader) throws RemotingException {
		logger.echo("Authorizing with SAP");
		HttpClient httpClient = new HttpClient();
		ProxySettings proxySettings = getProxySettings();
		// The proxy is only set when both https.proxyHost and https.proxyPort are present.
		if (proxySettings != null) {
			logger.log("Using proxy settings");
			httpClient.getParams().setParameter("http.route.default-proxy", proxySettings);
		}

		HttpRequest request = new HttpRequest(RemotingIntegrationFactory.getInstance().getSapAuthURL());
		logger.log("URI: " + request.getUri());
		request.setHeader("Authorization", authorizationHeader);
		HttpResponse response;
		try {
			response = httpClient.execute(request);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			logger.log("Status code: " + statusCode);
			// 200 to 299 passes. A 4xx code such as 401 or 403 gives ERR_SAP_UNAUTHORIZED, and any
			// other code, such as 302 or 500, gives ERR_SAP_CONNECTION with the number.
			if (statusCode < 200 || statusCode > 299) {
				if (statusCode >= 400 && statusCode <= 499) {
					throw new RemotingException("ERR_SAP_UNAUTHORIZED", "You don't have permissions to modify this application");
				} else {
					throw new RemotingException("ERR_SAP_CONNECTION", "Error authorizing with sap server. Got error #" + statusCode);
				}
			}
		} catch (IOException e) {
			throw new RemotingException("ERR_SAP_CONNECTION", "Error connecting to sap server: " + e.getMessage());
		}
	}

	private ProxySettings getProxySettings() {
		String proxyHost = System.getProperty("https.proxyHost");
		String proxyPortStr = System.getProperty("https.proxyPort");
		logger.log("Proxy settings: host=" + proxyHost + "; port=" + proxyPortStr);
		if (proxyHost != null && proxyPortStr != null) {
			// A non-numeric port makes Integer.valueOf throw NumberFormatException, which is not
			// caught here.
			return new ProxySettings(proxyHost, Integer.valueOf(proxyPortStr));
		}
		return null;
	}

	private RemotingResponse createAuthChallenge() {
		// This response replaces the command's own, so no transaction is begun; the header asks
		// for Basic credentials in the given realm.
		RemotingResponse r = new RemotingResponse("ERR_SAP_AUTH_REQUIRED");
		r.setHeader("WWW-Authenticate", "Basic realm=\"Jrebel Remoting Access\"");
		return r;
	}
}
