package org.zeroturnaround.launching.support;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Run by the IDE in a JVM that it inspects (JavaExeJVM, from lib/zt-launchingsupport.jar): prints
 * the system properties named by the arguments as UTF-8 XML,
 * <code>&lt;properties&gt;&lt;property name="java.version"&gt;1.8.0&lt;/property&gt;...&lt;/properties&gt;</code>.
 * A property that is not set is left out.
 */
public class SystemProperties {

  public static void main(String[] args) throws UnsupportedEncodingException {
    PrintStream out = new PrintStream(System.out, false, "UTF-8");
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
    for (int i = 0; i < args.length; i++) {
      String value = System.getProperty(args[i]);
      if (value != null) {
        sb.append("  <property name=\"").append(escape(args[i])).append("\">").append(escape(value)).append("</property>\n");
      }
    }
    sb.append("</properties>\n");
    out.print(sb);
    out.flush();
  }

  private static String escape(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default:
          // other control characters can't stand in XML 1.0
          if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
            sb.append(c);
      }
    }
    return sb.toString();
  }
}
