/*
 * Handles a single-file upload. It takes the path, resource type, operation type and hash from
 * request headers and submits a ResourceChange to the inherited transaction.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class FileUploadHandler extends TransactionCommand {
  private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Field initializers run after super(request) returns, so headers is read only after the
   * superclass constructor has finished.
   */
  private final String path = headers.getHeader(HeaderNames.HEADER_PATH);
  private final String restype = headers.getHeader("x-rebel-restype");
  private final String optype = headers.getHeader("x-rebel-optype");
  private final String hash = headers.getHeader("x-rebel-hash");

  public FileUploadHandler(RemotingRequest request) {
    super(request);

    // Checking in the constructor rejects an incomplete request before execute runs. Delete is the
    // only operation allowed without a hash.
    if (path == null)
      throw new RemotingException(ErrorCodes.ERR_MISSING_REBELPATH, "File path missing from request");
    if (restype == null)
      throw new RemotingException(ErrorCodes.ERR_MISSING_RESTYPE, "ResType missing from request");
    if (optype == null)
      throw new RemotingException(ErrorCodes.ERR_MISSING_OPTYPE, "OpType missing from request");
    if (hash == null && !optype.equals("delete"))
      throw new RemotingException(ErrorCodes.ERR_MISSING_FILEHASH, "FileHash missing from request");
  }

  @Override
  public RemotingResponse execute() {
    logger.log("Uploading file " + path);

    InputStream in = null;
    try {
      // Only add/change reads the body, and the stream is closed as soon as submit returns.
      if (optype.equals("add/change"))
        in = request.getRequestStream();

      ResourceChange rs = new ResourceChange(hash, path, restype, optype, in);
      transaction.submit(rs);

      return new RemotingResponse("OK");
    } finally {
      IoUtil.closeStream(in);
    }
  }
}
