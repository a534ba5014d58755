/*
 * Applies a batch of resource changes sent as one zip in the request body. execute copies the body
 * to a temp file and opens it as a ZipFile. For each entry it reads URL-encoded parameters from
 * the entry comment, checks them, and submits a ResourceChange to the inherited transaction. The
 * temp file is deleted whether or not processing succeeds.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class BatchUploadHandler extends TransactionCommand {
  private final static Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public BatchUploadHandler(RemotingRequest request) {
    super(request);
  }

  @Override
  public RemotingResponse execute() throws Exception {
    File tmpFile;
    try {
      // If the temp file cannot be created, the rethrown IOException reports java.io.tmpdir and
      // whether that directory exists and is writable.
      tmpFile = File.createTempFile("jr-batch", null);
    } catch (IOException e) {
      String propTmpDirName = System.getProperty("java.io.tmpdir");
      String errMsg = "JRebel agent failed to create jr-batch file. java.io.tmpdir='" + propTmpDirName + "'.";
      if (propTmpDirName != null) {
        File propTmpDir = new File(propTmpDirName);
        logger.info("tmpdir=" + propTmpDir.getAbsolutePath());
        logger.info("exists=" + propTmpDir.exists());
        logger.info("canWrite=" + propTmpDir.canWrite());
        errMsg += " exists=" + propTmpDir.exists();
        errMsg += " canWrite=" + propTmpDir.canWrite();
      }
      errMsg += " Original message: "+e.getMessage();
      throw new IOException(errMsg, e);
    }

    try {
      // ZipFile reads from a file on disk, so the whole request stream is copied out before any
      // entry is read.
      try (InputStream in = request.getRequestStream()) {
        Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }

      try (ZipFile zip = new ZipFile(tmpFile)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          Map<String, String> params = parseParams(entry.getComment());

          String path = entry.getName();
          String restype = params.get("x-rebel-restype");
          String optype  = params.get("x-rebel-optype");
          String hash    = params.get("x-rebel-hash");

          // Entries are checked one at a time, so a bad entry aborts the batch after earlier
          // entries were already submitted. A delete needs no hash.
          if (restype == null) {
            throw new RemotingException(ErrorCodes.ERR_MISSING_RESTYPE, "ResType missing in batch");
          }
          if (optype == null) {
            throw new RemotingException(ErrorCodes.ERR_MISSING_OPTYPE, "OpType missing in batch");
          }
          if (hash == null && !optype.equals("delete")) {
            throw new RemotingException(ErrorCodes.ERR_MISSING_FILEHASH, "FileHash missing in batch");
          }

          logger.log("Received file " + path);
          // Only add/change carries content. The entry stream belongs to the zip and closes with
          // it when this block ends.
          InputStream in = optype.equals("add/change") ? zip.getInputStream(entry) : null;
          transaction.submit(new ResourceChange(hash, path, restype, optype, in));
        }
      }
    } finally {
      tmpFile.delete();
    }

    return new RemotingResponse("OK");
  }

  private Map<String, String> parseParams(String s) throws UnsupportedEncodingException {
    Map<String, String> ret = new HashMap<String, String>();
    if (s != null) {
      // The comment holds key=value pairs joined by '&'. For example,
      // "x-rebel-optype=add%2Fchange" decodes to add/change. A part without exactly one '=', such
      // as "a" or "a=b=c", is dropped, and a repeated key keeps its last value. A null comment
      // yields an empty map.
      for (String part : s.split("&")) {
        String[] tmp = part.split("=");
        if (tmp.length == 2)
          ret.put(URLDecoder.decode(tmp[0], "UTF-8"), URLDecoder.decode(tmp[1], "UTF-8"));
      }
    }
    return ret;
  }
}
