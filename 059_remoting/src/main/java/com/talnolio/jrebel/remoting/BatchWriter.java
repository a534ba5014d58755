package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs upload actions into one zip for a batch request: one entry per file, named by its remote
 * path, with the resource type, operation and hash in the entry comment as URL-encoded
 * key=value pairs joined by '&amp;'. Deletions have no content.
 */
class BatchWriter {

  /** A batch grows up to this many content bytes; a single larger file goes alone. */
  private static final int MAX_BATCH_BYTES = 4 * 1024 * 1024;

  final List<RebelAction> items = new ArrayList<RebelAction>();

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final ZipOutputStream zip = new ZipOutputStream(buffer);
  private long size;

  boolean hasCapacityFor(byte[] content) {
    return items.isEmpty() || size + content.length <= MAX_BATCH_BYTES;
  }

  void add(RebelAction action, byte[] content) throws IOException {
    ZipEntry entry = new ZipEntry(action.rebelFile.getRemotePath());
    StringBuilder comment = new StringBuilder();
    append(comment, "x-rebel-restype", action.rebelFile.resType.name());
    append(comment, "x-rebel-optype", RemotingClient.serverOpType(action.opType));
    if (action.opType != OpType.fileDeleted) {
      append(comment, "x-rebel-hash", action.rebelFile.getSource().getHash());
    }
    entry.setComment(comment.toString());
    zip.putNextEntry(entry);
    zip.write(content);
    zip.closeEntry();
    size += content.length;
    items.add(action);
  }

  byte[] complete() throws IOException {
    zip.close();
    return buffer.toByteArray();
  }

  private static void append(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
    if (value == null) {
      return;
    }
    if (sb.length() > 0) {
      sb.append('&');
    }
    sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
  }
}
