/*
 * Adds one file change to an open transaction. The constructor requires path, resource type and
 * operation headers, plus a hash unless the operation is "delete". execute wraps these values, and
 * for "add/change" the request body, in a RebelFile and adds it to the transaction.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.remoting.RebelFile;

public class UploadFileCommand extends TransactionCommand {

	private static final Logger logger4 = LoggerFactory.getInstance().productPrefix("Remoting");

	private final String filePath;
	private final String resType;
	private final String opType;
	private final String fileHash;

	public UploadFileCommand(RemotingContext2 context) {
		super(context);

		filePath = request.getHeader("x-rebel-path");
		resType = request.getHeader("x-rebel-restype");
		opType = request.getHeader("x-rebel-optype");
		fileHash = request.getHeader("x-rebel-hash");

		if (filePath == null) {
			throw new RemotingException("ERR_MISSING_REBELPATH", "File path missing from request");
		}
		if (resType == null) {
			throw new RemotingException("ERR_MISSING_RESTYPE", "ResType missing from request");
		}
		if (opType == null) {
			throw new RemotingException("ERR_MISSING_OPTYPE", "OpType missing from request");
		}
		// A delete may omit the hash, so fileHash can reach RebelFile as null.
		if (fileHash == null && !opType.equals("delete")) {
			throw new RemotingException("ERR_MISSING_FILEHASH", "FileHash missing from request");
		}
	}

	@Override
	public RemotingResponse execute() {
		logger4.log("Uploading file " + filePath);
		InputStream is = null;
		try {
			// Only "add/change" reads the request body; any other operation passes a null stream.
			if (opType.equals("add/change")) {
				is = context.getInputStream();
			}
			RebelFile rf = new RebelFile(fileHash, filePath, resType, opType, is);
			transaction.addFile(rf);
			return new RemotingResponse("OK");
		} finally {
			// Runs after addFile returns or throws, so the body stream is closed in both cases.
			IoUtil.closeStream(is);
		}
	}

}
