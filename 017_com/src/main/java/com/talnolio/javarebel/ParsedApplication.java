package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;

/**
 * An application's liverebel.xml: its name (which is also its id) and version, for example
 * {@code <application><name>shop</name><version>1.2</version></application>}.
 */
public class ParsedApplication {
  private final String name;
  private final String version;

  public ParsedApplication(String id, String version) {
    this.name = id;
    this.version = version;
  }

  /** A missing name or version element gives null. */
  public static ParsedApplication parse(byte[] bytes) throws Exception {
    XmlElement root = XmlUtils.parse(new ByteArrayInputStream(bytes));
    return new ParsedApplication(XmlUtils.getChildText(root, "name"), XmlUtils.getChildText(root, "version"));
  }

  public String getId() {
    return name;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public String toText() {
    return "<application>\n  <name>" + name + "</name>\n  <version>" + version + "</version>\n</application>\n";
  }
}
