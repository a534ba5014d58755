/*
 * Adds one file operation to an open transaction. The constructor validates the path, resource
 * type, operation type and hash headers. process() wraps them, together with the request body for
 * "add/change" operations, in a RebelFile that it passes to transaction.addFile.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.remoting.RebelFile;

public class UploadFileCommand extends TransactionCommand {

  private final String filePath = this.store.getHeader("x-rebel-path");
  private final String resType = this.store.getHeader("x-rebel-restype");
  private final String opType = this.store.getHeader("x-rebel-optype");
  private final String fileHash = this.store.getHeader("x-rebel-hash");

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public UploadFileCommand(RemotingHandler2 handler) {
    super(handler);
    if(this.filePath == null) {
      throw new RemotingException("ERR_MISSING_REBELPATH", "File path missing from request");
    } else if(hasParentSegment(this.filePath)) {
      throw new RemotingException("ERR_UNKNOWN", "File path must not refer to a parent directory: " + this.filePath);
    } else if(this.resType == null) {
      throw new RemotingException("ERR_MISSING_RESTYPE", "ResType missing from request");
    } else if(this.opType == null) {
      throw new RemotingException("ERR_MISSING_OPTYPE", "OpType missing from request");
    } else if(this.fileHash == null && !this.opType.equals("delete")) {
      throw new RemotingException("ERR_MISSING_FILEHASH", "FileHash missing from request");
    }
  }

  private static boolean hasParentSegment(String path) {
    // Splits on both / and \ and trims each segment, so " .. " also counts as a parent segment.
    String[] segments = path.split("[/\\\\]");
    for (int i = 0; i < segments.length; i++) {
      if ("..".equals(segments[i].trim())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public RemotingResponse process() {
    logger.log("Uploading file " + this.filePath);
    InputStream is = null;

    RemotingResponse response;
    try {
      // Only "add/change" reads the request body; every other operation type, including delete,
      // passes a null stream.
      if(this.opType.equals("add/change")) {
        is = this.context.getInputStream();
      }

      RebelFile file = new RebelFile(this.fileHash, this.filePath, this.resType, this.opType, is);
      this.transaction.addFile(file);
      response = new RemotingResponse("OK");
    } finally {
      // The stream is closed in finally once addFile returns or throws, so anything that reads it
      // later finds it closed.
      IoUtil.closeStream(is);
    }

    return response;
  }
}
