/*
 * Answers an INFO request with a single JSON line holding the plugin specification version and the
 * registered module ids. At construction it refuses any request that lacks a non-empty
 * x-rebel-version header.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.JSONArray;
import com.talnolio.jrebel.bundled.org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class InfoTransaction extends RemotingCommand {

	public InfoTransaction(RemotingRequest request) throws RemotingException {
		super(request);
		checkVersionHeader();
	}

	@Override
	public RemotingResponse execute() {
		RemotingResponse response = new RemotingResponse();
		try {
			response.setHeader("x-rebel-response", "OK");
			JSONObject info = new JSONObject();
			info.put("jrebel-version", PluginConfig.getSpecificationVersion());
			JSONObject data = new JSONObject();
			data.put("module-ids", new JSONArray(RemotingRegistry.getInstance().getRemotingIds()));
			info.put("data", data);
			// Writes one line such as {"jrebel-version":"...","data":{"module-ids":["a","b"]}};
			// closing the writer also closes the response stream.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8))) {
				writer.write(info.toString() + "\n");
				writer.flush();
			}
		} catch (Exception e) {
			// Any failure, including one while building the JSON, becomes ERR_UNKNOWN; the
			// original exception is not attached.
			throw new RemotingException("ERR_UNKNOWN", "cannot write INFO");
		}
		return response;
	}

	private void checkVersionHeader() throws RemotingException {
		String version = headers.getHeader("x-rebel-version");
		if (version == null || version.isEmpty()) {
			throw new RemotingException("ERR_MISSING_VERSION", "Client Version is required in the header");
		}
	}
}
