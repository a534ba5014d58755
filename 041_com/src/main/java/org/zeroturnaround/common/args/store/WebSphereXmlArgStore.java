package org.zeroturnaround.common.args.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * Persistent store of the JVM arguments in a WebSphere server.xml: the <code>genericJvmArguments</code>
 * attribute of its <code>jvmEntries</code> elements.
 */
public class WebSphereXmlArgStore implements IPersistentArgStore {

  private static final String JVM_ENTRIES = "jvmEntries";
  private static final String GENERIC_JVM_ARGUMENTS = "genericJvmArguments";

  private final File serverXml;
  private final Document document;

  public WebSphereXmlArgStore(File serverXml) throws JDOMException, IOException {
    this.serverXml = serverXml;
    this.document = new SAXBuilder().build(serverXml);
  }

  /**
   * Drops the arguments that match any change, adds the additions and writes server.xml.
   */
  public void apply(ArgChanges changes) {
    for (Element jvmEntries : getJvmEntries()) {
      List<String> args = StringListArgStore.applyTo(Arg.split(jvmEntries.getAttributeValue(GENERIC_JVM_ARGUMENTS)), changes, ArgFormatter.QUOTED, false);
      jvmEntries.setAttribute(GENERIC_JVM_ARGUMENTS, Arg.join(args));
    }
    try {
      OutputStream out = new FileOutputStream(serverXml);
      try {
        new XMLOutputter(Format.getRawFormat()).output(document, out);
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      throw new RuntimeException("Failed to write " + serverXml, e);
    }
  }

  public boolean contains(IArgument target) {
    return findFirst(target).isDefined();
  }

  public Maybe<IArgument> findFirst(IArgument target) {
    List<IArgument> found = findAll(target);
    return found.isEmpty() ? Maybe.<IArgument>none() : Maybe.some(found.get(0));
  }

  public List<IArgument> findAll(IArgument target) {
    List<IArgument> found = new ArrayList<IArgument>();
    for (Element jvmEntries : getJvmEntries()) {
      for (String arg : Arg.split(jvmEntries.getAttributeValue(GENERIC_JVM_ARGUMENTS))) {
        if (target.matches(arg))
          found.add(target.fromString(arg));
      }
    }
    return found;
  }

  private List<Element> getJvmEntries() {
    List<Element> result = new ArrayList<Element>();
    for (Iterator<?> it = document.getDescendants(); it.hasNext();) {
      Object node = it.next();
      if (node instanceof Element && JVM_ENTRIES.equals(((Element) node).getName()))
        result.add((Element) node);
    }
    return result;
  }
}
