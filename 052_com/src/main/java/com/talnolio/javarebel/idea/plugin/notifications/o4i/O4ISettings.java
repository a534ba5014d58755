/*
 * Reads contact details of the O4I plugin from its OptimizerProperties options file, using regular
 * expressions rather than an XML parser. The constructor does all the work: it locates the file,
 * takes the body of the IntellijOptimizer component and pulls six option values out of it.
 * isDetected then reports whether that component was found. When the file or the component is
 * absent, every string field is null, and an option missing from a found component is also null.
 */
package com.talnolio.javarebel.idea.plugin.notifications.o4i;

import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Simple parser for OptimizerProperties.xml file of O4I plugin
 */
public class O4ISettings {
  
  /**
   * True only when the file exists and the component block matched; individual options may still
   * be null.
   */
  private final boolean presented;
  public final String installationGUID;
  public final String company;
  public final String phoneNumber;
  public final String email;
  public final String firstName;
  public final String lastName;

  /**
   * Group 1 captures the text between the IntellijOptimizer tag and the last closing component
   * tag, because DOTALL lets the greedy .* run across lines.
   */
  private static final Pattern COMPONENT = Pattern.compile(".*<\\s*component\\s*name\\s*\\=\\s*\\\"IntellijOptimizer\\\"\\s*\\>(.*)\\<\\s*\\/\\s*component\\s*\\>\\.*", Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);

  public O4ISettings() throws IOException {
    File optimizerPropertiesFile = PathManager.getOptionsFile("OptimizerProperties");
    if (optimizerPropertiesFile.isFile()) {
      
      // A read failure propagates as IOException to the caller.
      String propsXML = FileUtils.readFileToString(optimizerPropertiesFile, "UTF-8");
      Matcher matcher = COMPONENT.matcher(propsXML);
      if (matcher.find()) {
        String optionsText = matcher.group(1);
        lastName = extractValue(optionsText, "lastName", null);
        firstName = extractValue(optionsText,"firstName", null);
        company = extractValue(optionsText,"company", null);
        email = extractValue(optionsText,"email", null);
        phoneNumber = extractValue(optionsText,"phoneNumber", null);
        installationGUID = extractValue(optionsText, "installationGuid", null);

        presented = true;
        return;
      }
    } 
    presented = false;
    // Each final field must be assigned on this path too, hence the chained nulls.
    lastName = firstName = company = email = phoneNumber = installationGUID = null;
  }


  public boolean isDetected() {
    return presented;
  }
  
  private static String extractValue(String text, String optionName, String dflt) {
      // The name attribute must come before value. The value ends at the first double quote and is
      // XML-unescaped, so "A&amp;B" becomes "A&B".
      Pattern pattern = Pattern.compile("\\<\\s*option\\s*name\\s*=\\s*\\\""+optionName+"\\\"\\s*value\\s*\\=\\s*\\\"(.*?)\\\"\\s*\\/\\s*\\>", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(text);
      if (matcher.find()) {
        return StringEscapeUtils.unescapeXml(matcher.group(1));
      }
      // dflt is null at every call in this class, so a missing option leaves its field null.
      return dflt;
  }
  
}
