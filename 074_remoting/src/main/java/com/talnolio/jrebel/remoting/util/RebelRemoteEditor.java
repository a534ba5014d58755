package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.io.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import nanoxml.XMLElement;

/**
 * Reads and writes rebel-remote.xml: the module id that the server knows the application by and,
 * when uploads are encrypted, the public key in hex.
 */
public class RebelRemoteEditor {

  private String id;
  private byte[] publicKey;

  public RebelRemoteEditor() {
  }

  public RebelRemoteEditor(String id) {
    this.id = id;
  }

  /** Reads an existing rebel-remote.xml. */
  public RebelRemoteEditor(Source source) throws IOException {
    InputStream in = source.getInputStream();
    try {
      XMLElement root = XmlUtil.parse(in);
      XMLElement idElement = XmlUtil.getChildElement(root, "id");
      if (idElement != null) {
        id = idElement.getContent();
      }
      XMLElement keyElement = XmlUtil.getChildElement(root, "publicKey");
      if (keyElement != null && keyElement.getContent() != null && keyElement.getContent().trim().length() > 0) {
        publicKey = IoUtil.fromHex(keyElement.getContent().trim());
      }
    } finally {
      IoUtil.closeStream(in);
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public byte[] getPublicKey() {
    return publicKey;
  }

  /** null turns encryption off. */
  public void setPublicKey(byte[] publicKey) {
    this.publicKey = publicKey;
  }

  public byte[] generateXml() {
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<rebel-remote>\n");
    xml.append("  <id>").append(escape(id == null ? "" : id)).append("</id>\n");
    if (publicKey != null) {
      xml.append("  <publicKey>").append(IoUtil.toHex(publicKey)).append("</publicKey>\n");
    }
    xml.append("</rebel-remote>\n");
    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  public void generateXml(OutputStream out, boolean close) throws IOException {
    try {
      out.write(generateXml());
      out.flush();
    } finally {
      if (close) {
        out.close();
      }
    }
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
