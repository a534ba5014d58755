/*
 * Starts a remoting sync transaction. The constructor validates the request: it requires the
 * license header, checks a signature over that header and the session id, and records the IDE's
 * license data and installation id. Only after that does it require a session id. execute opens
 * the session and reports the transaction id and features. It then answers OK, or, when the
 * transaction is remote, SYNC_NEEDED with a list of file hashes for the client to compare.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class SyncTransaction extends RemotingCommand {

	private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	private final String sessionId;
	private final String deploymentId;
	/**
	 * Set in the constructor from the parity of x-rebel-lsl.
	 */
	private boolean licensed;

	public SyncTransaction(RemotingRequest request) {
		super(request);
		sessionId = headers.getHeader("x-rebel-sessionId");
		deploymentId = headers.getHeader("x-rebel-deploymentId");

		// check license data
		String s = headers.getHeader("x-rebel-lsl");
		if (s == null) {
			throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Use latest version of JRebel IDE plugin. " +
					"Current JRebel version in the server is " + PluginConfig.getSpecificationVersion() + " (" + PluginConfig.getImplementationVersion()
					+ ").");
		}

		// check session signature
		boolean isOk = false;
		String sig = headers.getHeader("x-rebel-sig");
		if (sig != null) {
			// The signed text is the license header, a semicolon and the session id, for example
			// "4;abc"; a missing signature fails the same way as a wrong one.
			isOk = SignatureVerifier.verify(headers.getHeader("x-rebel-lsl") + ";" +
					headers.getHeader("x-rebel-sessionId"), Base64Decoder.decode(sig));
		}

		if (!isOk) {
			throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Signature verification failed.");
		}

		// update license state
		try {
			int num = Integer.parseInt(s);
			// Even numbers count as licensed, while odd numbers and unparsable values do not; for
			// example, "4" is licensed, but "7" and "x" are not.
			licensed = num % 2 == 0;
		} catch (Exception e) {
			licensed = false;
		}
		String kind = null;
		String type = headers.getHeader("x-rebel-rl-source");
		// When a source header is present, it becomes the type and x-rebel-rl-type becomes the
		// kind; otherwise x-rebel-rl-type is the type and kind stays null.
		if (type == null) {
			type = headers.getHeader("x-rebel-rl-type");
		} else {
			kind = headers.getHeader("x-rebel-rl-type");
		}
		String guid = headers.getHeader("x-rebel-inst-id");
		RemotingRegistry.getInstance().addGuid(guid);
		logger.trace("got IDE data. guid=" + guid);

		LicenseRecord ideState = new LicenseRecord(
			headers.getHeader("x-rebel-uid"),
			guid,
			headers.getHeader("x-rebel-email"),
			headers.getHeader("x-rebel-rl-ide"),
			type,
			kind,
			headers.getHeader("x-rebel-rl-name"),
			headers.getHeader("x-rebel-rl-org"),
			headers.getHeader("x-rebel-rl-validfrom"),
			headers.getHeader("x-rebel-rl-validuntil"),
			headers.getHeader("x-rebel-rl-orderid"));
		// License state is updated even if the session id check below then fails.
		RemotingLicensingManager.getInstance().setState(ideState);
		RemotingLicensingManager.getInstance().notifyStarted();

		if (sessionId == null) {
			throw new RemotingException("ERR_MISSING_SESSION_ID", "SessionId is missing");
		}
	}

	@Override
	public RemotingResponse execute() {
		logger.log("Starting transaction");
		RemotingResponse response = new RemotingResponse();
		// The unlicensed answer is a header-only response, and no session is opened.
		if (!licensed) {
			response.setHeader("x-rebel-response", "ERROR");
			response.setHeader("x-rebel-responseMessage", "No valid license.");
			return response;
		}
		Transaction transaction = context.openSession(sessionId, deploymentId);
		response.setHeader("x-rebel-transactionId", transaction.getId());
		response.setHeader("x-rebel-features", getBatchMode());

		// More than one source URL for this context is reported as a duplicate id, after the
		// session has already been opened.
		boolean isDuplicateRemoteRebelId = context.getSourceUrls().size() > 1;
		if (isDuplicateRemoteRebelId) {
			response.setHeader("x-rebel-response", "ERR_DUPLICATE_DEPLOYMENT_ID");
			response.setHeader("x-rebel-responseMessage", "Detected duplicate remote rebel id on server.");
			return response;
		}

		if (transaction.isRemote()) {
			logger.log("Sync needed");
			response.setHeader("x-rebel-response", "SYNC_NEEDED");
			response.setHeader("x-rebel-deploymentId", context.getDeploymentId());
			response.setHeader("x-rebel-server-guid", InstallationGuid.getGuid());
			writeHashCodes(transaction, response);
		} else {
			response.setHeader("x-rebel-response", "OK");
		}
		return response;
	}

	private static String getBatchMode() {
		if (PluginConfig.isRemotingEnableBatch()) {
			return "batch";
		}
		return "";
	}

	/**
	 * Writes one "hash path" line per entry: classpath hashes first, then a blank line and the
	 * shared hashes when present. The writer is flushed but not closed.
	 */
	private void writeHashCodes(Transaction transaction, RemotingResponse response) {
		logger.log("Writing hash codes");
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));

			logger.log("Writing classpath hashes");
			writeWebHashes(transaction.getHashes(), writer);
			Map<String, String> sharedHashes = transaction.getSharedHashes();
			if(sharedHashes != null) {
				writer.write("\n");
				logger.log("Writing web hashes");
				writeWebHashes(sharedHashes, writer);
			}
			writer.flush();
		} catch (IOException e) {
			throw new RemotingException("ERR_UNKNOWN", "Failed to get application files' hash codes");
		}
		logger.log("Successfully wrote hash codes");
	}

	private void writeWebHashes(
			Map<String, String> hashes, BufferedWriter writer
	) throws IOException {
		for (Map.Entry<String, String> entry : hashes.entrySet()) {
			String line = entry.getValue() + " " + entry.getKey();
			writer.write(line + "\n");
			logger.log(line);
		}
	}
}
