/*
 * Adds one file change to the current transaction, taking path, resource type, operation type and
 * hash from request headers and, for "add/change", the content from the request body. The
 * constructor checks the headers, so a bad request fails before execute runs.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.remoting.RebelFile;

/**
 * Performs upload of one file to the remoting module.
 */
public class UploadCommand extends TransactionRequestHandler {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Field initialisers run after super(context) returns, so the inherited store is already set
   * when these headers are read.
   */
  private final String path = store.getHeader(HeaderNames.HEADER_PATH);
  private final String resType = store.getHeader("x-rebel-restype");
  private final String opType = store.getHeader("x-rebel-optype");
  private final String hash = store.getHeader("x-rebel-hash");
  
  public UploadCommand(RemotingContext2 context) {
    super(context);
    if (path == null) {
      throw new RemotingException(ErrorCodes.ERR_MISSING_REBELPATH, "File path missing from request");
    }
    if (resType == null) {
      throw new RemotingException(ErrorCodes.ERR_MISSING_RESTYPE, "ResType missing from request");
    }
    if (opType == null) {
      throw new RemotingException(ErrorCodes.ERR_MISSING_OPTYPE, "OpType missing from request");
    }
    // Only a delete may come without a hash.
    if (hash == null && !opType.equals("delete")) {
      throw new RemotingException(ErrorCodes.ERR_MISSING_FILEHASH, "FileHash missing from request");
    }
  }

  @Override
  public RemotingResponse execute() {
    logger.log("Uploading file " + path);
    InputStream fileInputStream = null;
    try {
      if (opType.equals("add/change")) {
        // For any other operation type the stream stays null and the RebelFile carries no content.
        fileInputStream = context.getInputStream();
      }
      RebelFile file = new RebelFile(hash, path, resType, opType, fileInputStream);
      transaction.addFile(file);
      return new RemotingResponse("OK");
    } finally {
      // The body stream is closed as soon as addFile returns or throws.
      IoUtil.closeStream(fileInputStream);
    }
  }
}
