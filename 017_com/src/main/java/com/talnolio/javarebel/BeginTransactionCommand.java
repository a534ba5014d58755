/*
 * Opens a remoting transaction for a client session and tells the client whether its files must be
 * synchronized. The constructor checks the request headers first. When
 * RemotingContext.usesIdeLicense is set, it requires an x-rebel-lsl header and a valid signature
 * over "lsl;sessionId", derives the licensed flag from lsl and passes the license headers to
 * RemotingLicensingManager; otherwise the client counts as licensed. execute then runs
 * SapAuthenticator, refuses unlicensed clients and begins the transaction. When a sync is needed,
 * it streams the classpath and web hash lists in the response body.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class BeginTransactionCommand extends RemotingCommand {

	private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	/**
	 * Field initializers run after the superclass constructor, so request is already set here; a
	 * null session id is only rejected at the end of the constructor, after the license checks.
	 */
	private final String sessionId = request.getHeader("x-rebel-sessionId");
	private final String deploymentId = request.getHeader("x-rebel-deploymentId");

	private boolean licensed;

	public BeginTransactionCommand(RemotingContext2 context) {
		super(context);
		if (RemotingContext.usesIdeLicense) {
			// Check if the request is signed only if IDE has license
			String lsl = request.getHeader("x-rebel-lsl");
			String signature;
			if (lsl == null) {
				// A missing lsl header is reported as an unknown command, not as a license
				// failure.
				throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Please use latest version of JRebel IDE plugin and set 'rebel.remoting.uses_ide_license=true' flag in " +
						"jrebel.properties file. Current JRebel version in the server is " + PluginConfig.getSpecificationVersion() + " ("+PluginConfig.getImplementationVersion()+").");
			} else {
				signature = request.getHeader("x-rebel-sig");
			}

			// Stays false when the x-rebel-sig header is absent, so an unsigned request fails the
			// same way as a request with a bad signature.
			boolean signatureValid = false;
			if (signature != null) {
				signatureValid = SignatureVerifier.verify(request.getHeader("x-rebel-lsl")+";"+request.getHeader("x-rebel-sessionId"),
						ByteCodec.encodeToBytes(signature));
			}
			if (!signatureValid) {
				throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Signature verification failed.");
			}

			try {
				// an even lsl value marks a licensed client
				licensed = (Integer.parseInt(lsl) % 2) == 0;
			} catch (Exception e) {
				licensed = false;
			}
			// When x-rebel-rl-source is present, it is the license server and x-rebel-rl-type is
			// the license type; otherwise x-rebel-rl-type fills the server slot and the type stays
			// null.
			String licenseServer = request.getHeader("x-rebel-rl-source");
			String licenseType = null;
			if (licenseServer == null)
				licenseServer = request.getHeader("x-rebel-rl-type");
			else
				licenseType = request.getHeader("x-rebel-rl-type");

			RemotingLicensingManager.getInstance().setSettings( new LicenseInfo(
				request.getHeader("x-rebel-uid"),
				request.getHeader("x-rebel-email"),
				request.getHeader("x-rebel-rl-ide"),
				licenseServer,
				licenseType,
				request.getHeader("x-rebel-rl-name"),
				request.getHeader("x-rebel-rl-org"),
				request.getHeader("x-rebel-rl-validfrom"),
				request.getHeader("x-rebel-rl-validuntil")
			));
			RemotingLicensingManager.getInstance().initRemoting();
		} else {
			licensed = true;
		}

		if (sessionId == null) {
			throw new RemotingException("ERR_MISSING_SESSION_ID", "SessionId is missing");
		}
	}

	@Override
	public RemotingResponse execute() {
		logger.log("Starting transaction");
		// A non-null result is the authenticator's challenge, returned as is before the license
		// check and before any transaction is begun.
		RemotingResponse r = new SapAuthenticator().authenticate(this);
		if (r != null) {
			return r;
		}
		r = new RemotingResponse();
		if (!licensed) {
			r.setHeader("x-rebel-response", "ERROR");
			r.setHeader("x-rebel-responseMessage", "No valid license.");
			return r;
		}
		// The transaction id is sent back in both the OK and the SYNC_NEEDED case, so later
		// commands can name it in x-rebel-transactionId.
		Transaction txn = remoting.beginTransaction(sessionId, deploymentId);
		r.setHeader("x-rebel-transactionId", txn.getId());
		if (txn.syncNeeded()) {
			logger.log("Sync needed");
			r.setHeader("x-rebel-response", "SYNC_NEEDED");
			r.setHeader("x-rebel-deploymentId", remoting.getDeploymentId());
			writeHashCodes(txn, r);
		} else {
			r.setHeader("x-rebel-response", "OK");
		}
		return r;
	}

	/**
	 * Each hash line ends with "\n", so the extra "\n" before the web section leaves one empty
	 * line between the classpath and web lists. An IOException becomes an ERR_UNKNOWN
	 * RemotingException.
	 */
	private void writeHashCodes(Transaction txn, RemotingResponse r) {
		logger.log("Writing hash codes");
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(r.getOutputStream(), "UTF-8"));
			logger.log("Writing classpath hashes");
			writeHashes(txn.getClasspathHashes(), bw);
			Map webHashes = txn.getWebHashes();
			if (webHashes != null) {
				bw.write("\n");
				logger.log("Writing web hashes");
				writeHashes(webHashes, bw);
			}
			bw.flush();
		} catch (IOException e) {
			throw new RemotingException("ERR_UNKNOWN", "Failed to get application files' hash codes");
		}
		logger.log("Successfully wrote hash codes");
	}

	/**
	 * Writes one "value key" line per entry; for example, key "a/B.class" with value "1f3a" gives
	 * "1f3a a/B.class". Each line is also logged, and an empty map writes nothing.
	 */
	private void writeHashes(Map map, BufferedWriter bw) throws IOException {
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry en = (Map.Entry) iter.next();
			String log = en.getValue() + " " + en.getKey();
			bw.write(log + "\n");
			logger.log(log);
		}
	}


}
