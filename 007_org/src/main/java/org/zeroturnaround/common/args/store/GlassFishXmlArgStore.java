/*
 * Edits the JVM options in a GlassFish domain.xml through a DOM loaded once in the constructor,
 * which also collects every java-config element that later reads and edits walk. apply and preview
 * both remove matching jvm-options elements, then append the additions to the same in-memory
 * document. apply writes the document back to the file and preview returns it as text, so edits
 * made by preview stay in the document and a later apply writes them too.
 */
package org.zeroturnaround.common.args.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.common.xml.search.DomNamePredicate;
import org.zeroturnaround.common.xml.search.DomNameWithAnyTextContentPredicate;
import org.zeroturnaround.common.xml.search.DomSearcher;
import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * Persistent implementation of a JVM options storage which is able to modify GlassFish configuration file -
 * domain.xml.
 */
public class GlassFishXmlArgStore implements IPersistentArgStore, ITransientArgStore<String> {

  private static final ArgFormatter ARG_FORMATTER = ArgFormatter.ID;

  /**
   * Chosen once at class load: QUOTED on Linux or macOS, SHORT_FILE_NAMES on Windows, ID anywhere
   * else; only -agentpath options, whose value holds a file path, use it.
   */
  private static final ArgFormatter ARG_FILEPATH_FORMATTER = EnvironmentUtil.isLinux() || EnvironmentUtil.isMac()
      ? ArgFormatter.QUOTED
      : (EnvironmentUtil.isWindows() ? ArgFormatter.SHORT_FILE_NAMES : ArgFormatter.ID);

  /**
   * Maps the system ids of known GlassFish DTDs to resource names, which getResourceAsStream
   * resolves relative to this class's package.
   */
  private static final Map<String, String> DTD = new HashMap<String, String>();
  static {
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_3.dtd", "sun-domain_1_3.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_4.dtd", "sun-domain_1_4.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_5.dtd", "sun-domain_1_5.dtd");
  }

  private final File domainXmlFile;

  private final Document domainXml;

  /**
   * Collected once in the constructor; java-config elements added to the document afterwards are
   * never visited.
   */
  private List<Node> javaConfigNodes;

  public GlassFishXmlArgStore(File domainXmlFile) {
    this.domainXmlFile = domainXmlFile;
    // With this resolver, a DOCTYPE whose system id is not a key of DTD makes resolution throw
    // instead of fetching it.
    this.domainXml = XmlUtil.loadXmlFile(domainXmlFile, getSunEntityResolver());
    this.javaConfigNodes = getJavaConfigNodes(domainXml);
  }

  public void apply(ArgChanges changes) {
    // Removals run first; in the other order, a just-appended option matching any argument in
    // changes.all() would be deleted again.
    applyRemovals(changes);
    applyAdditions(changes);
    writeDomainXml(domainXml, domainXmlFile);
  }

  public String preview(ArgChanges changes) {
    applyRemovals(changes);
    applyAdditions(changes);
    return writeDomainXmlToString(domainXml);
  }

  /**
   * Each jvm-options element under each java-config is tested against each argument in
   * changes.all(); one match is enough to remove it.
   */
  private void applyRemovals(ArgChanges changes) {
    final List<IArgument> allChanges = changes.all();
    for (Node javaConfig: javaConfigNodes) {
      for (Node jvmOption: getJVMOptions(javaConfig)) {
        for (IArgument arg: allChanges) {
          if (arg.matches(jvmOption.getTextContent())) {
            // A node removed for an earlier matching argument is no longer a child, so under DOM
            // rules removeChild throws; the empty catch lets the loops go on.
            try {
              javaConfig.removeChild(jvmOption);
            } catch (Exception ignore) {}
          }
        }
      }
    }
  }

  private void applyAdditions(ArgChanges changes) {
    for (Node javaConfig: javaConfigNodes) {
      // Each addition is appended to every java-config, so with two java-config elements one
      // argument yields two new jvm-options elements.
      for (IArgument arg: changes.additions) {
        String rendered = arg.asString(ARG_FORMATTER);
        // An option first rendered as -agentpath:... is rendered again with
        // ARG_FILEPATH_FORMATTER, while one like -Xmx512m keeps the ID rendering.
        if (rendered.startsWith("-agentpath:")) {
          rendered = arg.asString(ARG_FILEPATH_FORMATTER);
        }
        // appendChild returns the new jvm-options element, so the text node becomes its content
        // rather than a sibling.
        javaConfig.appendChild(domainXml.createElement("jvm-options"))
            .appendChild(domainXml.createTextNode(rendered));
      }
    }
  }

  public boolean contains(IArgument target) {
    return findFirst(target).isDefined();
  }

  /**
   * Stops at the first jvm-options text, in document order, that target matches and parses it back
   * through target.fromString; contains relies on this.
   */
  public Maybe<IArgument> findFirst(IArgument target) {
    for (Node javaConfig: javaConfigNodes) {
      for (Node jvmOption: getJVMOptions(javaConfig)) {
        final String arg = jvmOption.getTextContent();
        if (target.matches(arg)) return Maybe.some(target.fromString(arg));
      }
    }
    return Maybe.none();
  }

  public List<IArgument> findAll(IArgument target) {
    final List<IArgument> foundArgs = new ArrayList<IArgument>();
    for (Node javaConfig: javaConfigNodes) {
      for (Node jvmOption: getJVMOptions(javaConfig)) {
        final String arg = jvmOption.getTextContent();
        if (target.matches(arg)) foundArgs.add(target.fromString(arg));
      }
    }
    return foundArgs;
  }

  private static List<Node> getJVMOptions(Node javaConfig) {
    return DomSearcher.findRecursively(javaConfig, new DomNameWithAnyTextContentPredicate("jvm-options"));
  }

  private static List<Node> getJavaConfigNodes(Document domainXmlDoc) {
    final List<Node> nodes = DomSearcher.findRecursively(domainXmlDoc, new DomNamePredicate("java-config"));
    XmlUtil.debugNodes(nodes);
    return nodes;
  }

  private static EntityResolver getSunEntityResolver() {
    return new EntityResolver() {
      public InputSource resolveEntity(String pid, String sid) throws SAXException {
        // Known DTDs are loaded from bundled resources; any other entity is refused.
        if (DTD.containsKey(sid)) {
          final InputStream stream =
            GlassFishXmlArgStore.class.getResourceAsStream(DTD.get(sid));
          return new InputSource(stream);
        }
        else {
          throw new SAXException("unable to resolve remote entity, sid = " + sid);
        }
      }
    };
  }

  private static String writeDomainXmlToString(Document domainXml) {
    Transformer transformer = XmlUtil.getDefaultTransformer();

    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

    // Copying the parsed DOCTYPE ids into the transformer keeps the declaration in the output;
    // without a doctype none is written.
    DocumentType dt = domainXml.getDoctype();
    if(null != dt) {
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    XmlUtil.writeXml(domainXml, bos, transformer);
    // Decodes with the encoding the document was parsed in; a null or unsupported encoding falls
    // back to the platform default.
    String encoding = domainXml.getInputEncoding();
    try {
      return encoding != null ? bos.toString(encoding) : bos.toString();
    } catch (UnsupportedEncodingException e) {
      return bos.toString();
    }
  }

  private static void writeDomainXml(Document domainXml, File domainXmlFile) {
    Transformer transformer = XmlUtil.getDefaultTransformer();

    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");

    DocumentType dt = domainXml.getDoctype();
    if(null != dt) {
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
    }
    XmlUtil.writeXmlFile(domainXml, domainXmlFile, transformer);
  }

}
