/*
 * Named placeholders, each with a property key and a fallback value. getDefault(os, jvm) returns
 * the fallback, and only the two native-library constants change it by operating system and JVM
 * width.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public enum PlutoMacro
{
  JREBEL_BASE("jrebel.base", "[/USER_HOME/].jrebel"),
  JREBEL_JAR_FOLDER("jrebel.home.jar", "[JRebel root folder]"),
  JREBEL_JAR_FOLDER_ESCAPED("jrebel.home.jar.escaped", "[JRebel root folder]"),
  JAVA_EXTRA_OPTIONS("java.extra.options", ""),
  JAVA_EXTRA_OPTIONS_D("java.extra.options.d", ""),
  JREBEL_JAR_FULL_PATH("jrebel.path.to.jar", "[/path/to/]jrebel.jar"),
  JREBEL_LIB("jrebel.lib", "<unknown>")
  {
    @Override
    public String getDefault(String os, String jvm)
    {
      // Lowercased so that "Windows" matches; the expected values are those returned by
      // PlutoUtils.getOSName.
      os = os.toLowerCase(Locale.US);

      String jvm32 = "32-bit JVM";

      if ("windows".equals(os))
      {
        // Only the exact string "32-bit JVM" selects the 32-bit library; any other jvm value, null
        // included, gives the 64-bit one.
        if (jvm32.equals(jvm))
        {
          return "\\lib\\jrebel32.dll";
        }
        return "\\lib\\jrebel64.dll";
      }
      else if ("macos".equals(os))
      {
        if (jvm32.equals(jvm))
        {
          return "/lib/libjrebel32.dylib";
        }
        return "/lib/libjrebel64.dylib";
      }
      else if ("linux".equals(os))
      {
        if (jvm32.equals(jvm))
        {
          return "/lib/libjrebel32.so";
        }
        return "/lib/libjrebel64.so";
      }
      // Any other OS name falls back to "<unknown>".
      return getDefault();
    }
  },
  JREBEL_LIB_ESCAPED("jrebel.lib.escaped", "<unknown>")
  {
    @Override
    public String getDefault(String os, String jvm)
    {
      // On Windows, \lib\jrebel64.dll becomes \\lib\\jrebel64.dll because escapeJava doubles each
      // backslash; the slash paths of other systems pass through unchanged.
      String result = JREBEL_LIB.getDefault(os, jvm);
      return StringEscapeUtils.escapeJava(result);
    }
  };

  private final String name;
  private final String defaultValue;

  PlutoMacro(String name, String defaultValue)
  {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  /**
   * Constants without an override return this constructor value and ignore os and jvm.
   */
  protected String getDefault()
  {
    return defaultValue;
  }

  public String getDefault(String os, String jvm)
  {
    return getDefault();
  }

  public String getName()
  {
    return name;
  }
}
