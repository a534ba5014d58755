package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.zip.ZipEntryCallback;

 class JarEntryReader2 implements ZipEntryCallback
{
  final JarResources owner;

  JarEntryReader2(JarResources owner)
  {
    this.owner = owner;
  }
  public void process(InputStream is, ZipEntry e) throws IOException {
    if (e.isDirectory()) return;
    byte[] buf = new byte[8194];
    int chunk = 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(8194);
    while ((chunk = is.read(buf, 0, 8194)) != -1) {
      bos.write(buf, 0, chunk);
    }
    this.owner.entries.put(e.getName(), bos.toByteArray());
  }
}
