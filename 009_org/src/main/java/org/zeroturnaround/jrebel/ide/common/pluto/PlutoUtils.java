/*
 * Helpers that prepare manual text and the values for its placeholders. processProcSections
 * expands inline function sections whose bodies need their spaces escaped for bash or for cmd.
 * readResource loads a bundled text file, and getOSName gives the short OS name used by
 * PlutoMacro. The two createProperties methods map PlutoMacro keys to concrete values for the CLI
 * and remote variants.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public final class PlutoUtils
{
  public static final String RESOURCE_CLI = "manual_cli.txt";
  public static final String RESOURCE_REMOTE = "manual_remote.txt";

  /**
   * Matches <${name{body}}$>, where name is made of word characters; the body is lazy, so it ends
   * at the first }}$>, and DOTALL lets it span lines.
   */
  private static final Pattern FUNC_PATTERN = Pattern.compile("\\<\\$\\{(\\w+)\\{(.*?)\\}\\}\\$\\>", Pattern.MULTILINE | Pattern.DOTALL);

  private PlutoUtils()
  {
    // util
  }

  public static String processProcSections(String text)
  {
    StringBuilder result = new StringBuilder(text.length());

    int endPos = 0;
    Matcher matcher = FUNC_PATTERN.matcher(text);
    String name;
    String body;
    while (matcher.find())
    {
      result.append(text.substring(endPos, matcher.start()));

      name = matcher.group(1);
      body = matcher.group(2);

      switch (name)
      {
        // For example, <${bashs{/my dir}}$> becomes /my\ dir.
        case "bashs":
          body = escapeSpacesInBashText(body);
          break;
        case "bashds":
          body = doubleEscapeSpacesInBashText(body);
          break;
        case "cmds":
          body = escapeSpacesInCmdText(body);
          break;
        default:
          // Error rather than an exception, so a catch of Exception does not swallow an unknown
          // function name.
          throw new Error("Unknown function in Pluto script [" + name + ']');
      }

      result.append(body);
      endPos = matcher.end();
    }
    // Appends the tail after the last match; with no match the output equals the input.
    result.append(text.substring(endPos, text.length()));

    return result.toString();
  }

  public static String escapeSpacesInBashText(String text)
  {
    return text.replace(" ", "\\ ");
  }

  public static String doubleEscapeSpacesInBashText(String text)
  {
    // Each space becomes three backslashes and a space, so one round of shell unescaping still
    // leaves a backslash before the space.
    return text.replace(" ", "\\\\\\ ");
  }

  public static String escapeSpacesInCmdText(String text)
  {
    // The caret is the cmd escape character.
    return text.replace(" ", "^ ");
  }

  public static String readResource(String resourceName)
  {
    // A relative name such as RESOURCE_CLI is resolved in this class's package; a missing resource
    // yields null rather than an exception.
    InputStream in = PlutoUtils.class.getResourceAsStream(resourceName);
    if (in == null)
    {
      return null;
    }
    try
    {
      return IOUtils.toString(in, "UTF-8");
    }
    catch (IOException ex)
    {
      throw new RuntimeException("Can't read '" + resourceName + "'", ex);
    }
    finally
    {
      // Closes the stream whether reading succeeded or threw.
      IOUtils.closeQuietly(in);
    }
  }

  public static String getOSName()
  {
    if (SystemUtils.IS_OS_LINUX)
    {
      return "linux";
    }
    if (SystemUtils.IS_OS_MAC)
    {
      return "macos";
    }
    if (SystemUtils.IS_OS_WINDOWS)
    {
      return "windows";
    }
    // Null for any other OS.
    return null;
  }
  
  @NotNull
  public static Properties createPropertiesCli(@Nullable File jrebelAgent)
  {
    Properties result = new Properties();

    File jrebelBaseDir = JRebelCommon.getUserHomeDir();

    if (jrebelAgent != null)
    {
      // Keys are set only when a value is known; a null agent or home directory leaves them out of
      // the result. An agent path with no parent gives an empty folder path.
      final String agentPath = FilenameUtils.normalize(jrebelAgent.getParent() == null ? "" : jrebelAgent.getParent());

      result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER.getName(), agentPath);
      // Backslashes doubled so that a Windows path stays intact inside a Java-style string.
      result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER_ESCAPED.getName(), StringEscapeUtils.escapeJava(agentPath));
      result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), FilenameUtils.normalize(jrebelAgent.getPath()));
    }
    if (jrebelBaseDir != null)
    {
      result.setProperty(PlutoMacro.JREBEL_BASE.getName(), FilenameUtils.normalize(jrebelBaseDir.getAbsolutePath()));
    }

    return result;
  }

  @NotNull
  public static Properties createPropertiesRemote(@NotNull String osName)
  {
    Properties result = new Properties();

    result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS.getName(), "-Drebel.remoting_plugin=true");
    result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS_D.getName(), "-J-Drebel.remoting_plugin=true");

    // Only Windows gets a jar path example with backslashes; other systems get no such key here.
    if (osName.equalsIgnoreCase("windows"))
    {
      result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), "[C:\\path\\to\\]jrebel.jar");
    }

    return result;
  }
}
