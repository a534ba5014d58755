/*
 * Rewrites each WAS domain's server.xml so the JVM boots with the JRebel bootstrap jar and the
 * JRebel jar prepended to its boot classpath, plus JVM options built from environment properties.
 * process parses each domain's server.xml into a DOM, finds the first jvmEntries element and edits
 * its genericJvmArguments attribute in place through processJVMEntries. It then serializes the
 * whole document into a ChangedFile aimed back at the same file. Domains without jvmEntries yield
 * nothing, and a failure in any domain aborts the run with CantProcessDomainException.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.assertions.Assertion;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.ServerType;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;
import com.talnolio.serversetup.updater.exceptions.CantProcessDomainException;
import com.talnolio.serversetup.updater.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WebsphereModifier extends AbstractModifier {
  @Override
  public List<ChangedFile> process(ServerDSLContext context, ContainerInfo containerInfo, File jrebelPath, Properties envProperties) throws IOException {
    List<ChangedFile> result = new ArrayList<ChangedFile>();
    // A null or empty domain list returns an empty result before any parser is built.
    if (containerInfo.getDomainFolders() == null || containerInfo.getDomainFolders().length == 0) {
      return result;
    }

    // Comments and whitespace stay in the DOM so the re-serialized server.xml keeps them.
    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    docBuilderFactory.setIgnoringComments(false);
    docBuilderFactory.setIgnoringElementContentWhitespace(false);
    docBuilderFactory.setValidating(false);
    docBuilderFactory.setNamespaceAware(true);
    DocumentBuilder builder;
    try {
      // Keep external entities and DTDs out of the parse
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builder = docBuilderFactory.newDocumentBuilder();

    } catch (Exception ex) {
      // An unrecognized feature name or a failed parser build both surface here as IOException.
      throw new IOException("Can't initialize xml document builder");
    }

    for (File domainRoot : containerInfo.getDomainFolders()) {
      Assertion.notNull(domainRoot);
      ServerDSLContext contextForDomain = ServerDSLContextFactory.getInstance().make(domainRoot);

      try {

        // The file is read relative to the domain root; getOpenedFile then gives its location so
        // the change is written back over the same file.
        String loadedXml = contextForDomain.openTextFile("server.xml").getOpenedTextFileAsString();

        File sourceFile = contextForDomain.getOpenedFile();
        Document document = builder.parse(new InputSource(new StringReader(loadedXml)));

        XPath xpath = XPathFactory.newInstance().newXPath();
        // With XPathConstants.NODE only the first jvmEntries in document order is returned, or
        // null when there is none.
        Node jvmEntries = (Node) xpath.evaluate("//jvmEntries", document.getDocumentElement(), XPathConstants.NODE);

        if (jvmEntries != null) {
          // The bootstrap jar is expected beside the JRebel jar, in its parent directory, under
          // the name jrebel-bootstrap.jar.
          processJVMEntries((Element) jvmEntries, jrebelPath, new File(jrebelPath.getParent(), "jrebel-bootstrap.jar"), envProperties);
          result.add(new ChangedFile(sourceFile, sourceFile, convertXmlDocToString(document), false));
        }
      } catch (Exception ex) {
        // Parse, XPath and I/O errors are all wrapped with the failing domain root.
        throw new CantProcessDomainException("Can't process domain", domainRoot, ex);
      }
    }

    return result;
  }

  /**
   * Example: ("abcdef", 2, 4, "XY") gives "abXYef". Indices must satisfy 0 <= startPos <= endPos
   * <= length, or substring throws.
   */
  private static String replaceSubstring(String str, int startPos, int endPos, String newSubstring) {
    String resultLeft = str.substring(0, startPos);
    String resultRight = str.substring(endPos);

    return resultLeft + newSubstring + resultRight;
  }

  private Element processJVMEntries(Element node, File jrebelJarPath, File jrebelBootstrap, Properties envProperties) {
    String bootstrapPath = prepareStringForBatch(FilenameUtils.normalize(jrebelBootstrap.getAbsolutePath()));
    String jrebelPath = prepareStringForBatch(FilenameUtils.normalize(jrebelJarPath.getAbsolutePath()));

    String genericJvmArguments = node.getAttribute("genericJvmArguments");
    // DOM returns "" for a missing attribute, so an absent genericJvmArguments is handled as empty
    // and still receives the prefix.
    if (genericJvmArguments != null) {
      // Group 1 captures the non-whitespace path after the first -Xbootclasspath/p:. For "-Xmx512m
      // -Xbootclasspath/p:a.jar -Dx" with bootstrap B and jar J, the result is "-Xmx512m
      // -Xbootclasspath/p:B;J;a.jar -Dx".
      Pattern bootclassPathPattern = Pattern.compile("-Xbootclasspath\\/p:(\\S+){1}");
      Matcher matcher = bootclassPathPattern.matcher(genericJvmArguments);
      String envParameters = StringUtils.propertiesInJavaCLIFormat(envProperties);
      String newGenericJvmArguments;
      if (matcher.find()) {
        int startSubstring = matcher.start(1);
        int endSubstring = matcher.end(1);
        String currentPath = genericJvmArguments.substring(startSubstring, endSubstring);
        String newCurrentPath = bootstrapPath + ';' + jrebelPath + ';' + currentPath;
        newGenericJvmArguments = replaceSubstring(genericJvmArguments, startSubstring, endSubstring, newCurrentPath);
      } else {
        // When no boot classpath option exists, a new one is put in front, followed by a space and
        // the original arguments.
        newGenericJvmArguments = "-Xbootclasspath/p:" + bootstrapPath + ';' + jrebelPath + ' ' + genericJvmArguments;
      }

      // Environment options are appended only when the formatted string is non-empty, padded with
      // spaces on both sides.
      if (envParameters.length() != 0) {
        newGenericJvmArguments += (" " + envParameters + ' ');
      }

      // This mutates the parsed document itself, which is why process serializes the document
      // rather than using the returned element.
      node.setAttribute("genericJvmArguments", newGenericJvmArguments);
    }
    return node;
  }

  @Override
  public boolean isVersionSupported(ContainerInfo info) {
    if (info == null) {
      return false;
    }

    // Any WAS version is accepted, and a null info is rejected.
    return info.getType() == ServerType.WAS;
  }

  @Override
  public String toString() {
    return "Websphere AS Modifier v1.0";
  }
}
