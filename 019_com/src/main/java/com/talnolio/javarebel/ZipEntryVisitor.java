package com.talnolio.javarebel;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Called by ZipUtil.walk for each entry of an archive, without its contents.
 */
interface ZipEntryVisitor {
  void visit(ZipEntry entry) throws IOException;
}
