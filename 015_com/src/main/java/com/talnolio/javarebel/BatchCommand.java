/*
 * Receives a batch of file changes as a ZIP body, spools it to a temporary file, and turns each
 * entry into a RebelFile added to the current transaction. The entry name is the file path, and
 * the other metadata travels in the entry comment as URL-encoded key=value pairs joined by "&".
 * Checks run entry by entry, so a bad entry aborts the command after the earlier entries have
 * already been added. The temporary file is deleted on every way out of execute.
 */
package com.talnolio.javarebel;

import java.io.File;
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
import org.zeroturnaround.javarebel.remoting.RebelFile;

public class BatchCommand extends TransactionRequestHandler {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public BatchCommand(RemotingContext2 context) {
    super(context);
  }

  @SuppressWarnings({"ConstantConditions", "unchecked"})
  @Override
  public RemotingResponse execute() throws Exception {
    // ZipFile needs a file it can seek in, so the body is copied to disk first.
    File file = File.createTempFile("jr-batch", null);
    try {
      try (InputStream is = context.getInputStream()) {
        Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      try (ZipFile zipFile = new ZipFile(file)) {
        for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {
          Map<String, String> hdrs = parseComment(zipEntry.getComment());

          String path = zipEntry.getName();
          String resType = hdrs.get("x-rebel-restype");
          String opType = hdrs.get("x-rebel-optype");
          String hash = hdrs.get("x-rebel-hash");

          if (resType == null)
            throw new RemotingException(ErrorCodes.ERR_MISSING_RESTYPE, "ResType missing in batch");
          if (opType == null)
            throw new RemotingException(ErrorCodes.ERR_MISSING_OPTYPE, "OpType missing in batch");
          // Only a delete may come without a hash.
          if (hash == null && !opType.equals("delete"))
            throw new RemotingException(ErrorCodes.ERR_MISSING_FILEHASH, "FileHash missing in batch");

          logger.log("Received file " + path);

          InputStream fileInputStream = null;
          if (opType.equals("add/change")) {
            // Only add/change entries get a content stream; other operation types pass null
            // content. The stream belongs to the ZipFile, which the enclosing try-with-resources
            // closes once the loop ends.
            fileInputStream = zipFile.getInputStream(zipEntry);
          }

          transaction.addFile(new RebelFile(hash, path, resType, opType, fileInputStream));
        }
      }
    } finally {
      file.delete();
    }

    return new RemotingResponse("OK");
  }

  /**
   * Null comment gives an empty map. A part without exactly one "=" is skipped, so
   * "a=1&b&c=2=3&d=" yields only a mapped to 1, and a repeated key keeps its last value.
   */
  private Map<String, String> parseComment(String comment) throws UnsupportedEncodingException {
    Map<String, String> result = new HashMap<>();
    if (comment != null) {
      String[] parts = comment.split("&");
      for (String part : parts) {
        String[] keyAndValue = part.split("=");
        if (keyAndValue.length == 2) {
          result.put(URLDecoder.decode(keyAndValue[0], "UTF-8"),
              URLDecoder.decode(keyAndValue[1], "UTF-8"));
        }
      }
    }
    return result;
  }
}
