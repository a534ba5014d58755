package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.server.JavaHomeResolver;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The WebSphere variables of a server, read from the variables.xml files of its cell, node and
 * server (the more specific one wins), where <code>${NAME}</code> references are replaced.
 */
public class WASVariables implements JavaHomeResolver {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WASVariables.class);

  private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

  private final Map<String, String> variables;

  private WASVariables(Map<String, String> variables) {
    this.variables = variables;
  }

  /**
   * @param serverXml PROFILE/config/cells/CELL/nodes/NODE/servers/SERVER/server.xml
   */
  public static WASVariables fromServerXmlPath(File serverXml) {
    File serverDir = serverXml.getAbsoluteFile().getParentFile();
    File nodeDir = parent(parent(serverDir));
    File cellDir = parent(parent(nodeDir));
    Map<String, String> variables = new HashMap<String, String>();
    for (File dir : new File[] { cellDir, nodeDir, serverDir }) {
      if (dir != null)
        readVariables(new File(dir, "variables.xml"), variables);
    }
    return new WASVariables(variables);
  }

  private static File parent(File file) {
    return file == null ? null : file.getParentFile();
  }

  private static void readVariables(File variablesXml, Map<String, String> variables) {
    if (!variablesXml.isFile())
      return;
    try {
      Document document = XmlUtil.loadXmlFile(variablesXml, null);
      NodeList entries = document.getElementsByTagName("entries");
      for (int i = 0; i < entries.getLength(); i++) {
        Element entry = (Element) entries.item(i);
        String name = entry.getAttribute("symbolicName");
        if (name.length() > 0)
          variables.put(name, entry.getAttribute("value"));
      }
    }
    catch (RuntimeException e) {
      log.warn("Failed to read WebSphere variables from " + variablesXml, e);
    }
  }

  /**
   * @return the value of the variable with its references replaced, or none if it is not defined.
   */
  public Maybe<String> get(String name) {
    String value = resolve(variables.get(name), 0);
    return Maybe.nullable(value);
  }

  private String resolve(String value, int depth) {
    if (value == null || depth > 10)
      return value;
    Matcher m = REFERENCE.matcher(value);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String replacement = variables.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? resolve(replacement, depth + 1) : m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public Maybe<String> getJavaHome() {
    Maybe<String> javaHome = get("JAVA_HOME");
    log.debug("WebSphere JAVA_HOME: {}", javaHome);
    return javaHome.isDefined() && JavaHomeJVM.isValid(javaHome.get()) ? javaHome : Maybe.<String>none();
  }
}
