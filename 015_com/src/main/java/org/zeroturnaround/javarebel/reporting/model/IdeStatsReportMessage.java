/*
 * A report message that also renders a fixed list of environment and licence properties as one
 * compact string. It carries a flag that it only stores and exposes. The encoding reads the
 * properties through the inherited getProperties, so values hidden by remove() come out as null.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

public class IdeStatsReportMessage extends ReportMessage {

  /**
   * Arrays.asList gives a fixed-size list: elements can be replaced but not added or removed. The
   * order here sets the order of the encoded pairs.
   */
  public final static Collection<String> WATCHED_PROPERTY_NAMES = initWatchedPropertyNames();

  private static Collection<String> initWatchedPropertyNames() {
    return Arrays.asList(
            "jrebel-version", "license-source", "license-type",
            "os.name", "jvm.name", "jvm.version",
            "ide","ide-plugin-version", "ide-product", "remote.projects",
            "app-server", "app-server-version"
    );
  }

  private final boolean checkPropertiesOnSend;

  public IdeStatsReportMessage(MessageType type, Licensing.SDKLicenseInfo sdkLicenseInfo, boolean checkPropertiesOnSend) {
    super(type, sdkLicenseInfo);
    this.checkPropertiesOnSend = checkPropertiesOnSend;
  }

  public boolean isCheckPropertiesOnSend() {
    return checkPropertiesOnSend;
  }

  /**
   * @return a string of URL-encoded key-value pairs (k1=v1|k2=v2|..) for the watched properties.
   */
  public String getEncodedPropValues() {
    try {
      Map<String, Object> props = getProperties();
      List<String> elems = new ArrayList<String>();
      for (String s : WATCHED_PROPERTY_NAMES) {
        Object value = props.get(s);
        // A missing key gives the text "null" through the string concatenation, so every watched
        // name always yields a pair; URL encoding turns a "|" inside a value into %7C, so the
        // separator stays unambiguous.
        elems.add(s + "=" + URLEncoder.encode("" + value, "UTF-8"));
      }
      return String.join("|", elems);
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

}
