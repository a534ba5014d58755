package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextFactory;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.zeroturnaround.jrebel.client.JRebel;

/**
 * Works out the files that enable the agent on one kind of server; the files are written by the
 * caller.
 */
public abstract class AbstractModifier {

  public abstract List<ChangedFile> process(ServerDSLContext context, ContainerInfo containerInfo, File jrebelPath, Properties envProperties) throws IOException;

  public abstract boolean isVersionSupported(ContainerInfo info);

  /**
   * True when every file that enabling would write for this domain is there and already names the
   * agent's jar.
   */
  public boolean isJRebelEnabled(Domain domain, JRebel jrebel) throws IOException {
    ContainerInfo info = domain.containerInfo;
    if (domain.isRealDomain()) {
      info = info.withDomainFolders(new File[] {domain.location});
    }
    String jarPath = FilenameUtils.normalize(jrebel.getJarFile().getAbsolutePath());
    List<ChangedFile> changes = process(ServerDSLContextFactory.getInstance().make(info.getRoot()), info, jrebel.getJarFile(), new Properties());
    for (ChangedFile change : changes) {
      File file = change.getDestinationFile();
      if (!file.isFile() || !FileUtils.readFileToString(file, "UTF-8").contains(jarPath)) {
        return false;
      }
    }
    return !changes.isEmpty();
  }

  /**
   * Quotes a path that holds spaces, so a script or argument line keeps it as one word.
   */
  protected static String prepareStringForBatch(String str) {
    return str.indexOf(' ') >= 0 ? '"' + str + '"' : str;
  }

  protected Set<Macros> prepareMacroses(File root, File binFolder, File jrebelPath, Properties envProperties) {
    Set<Macros> macros = new HashSet<Macros>();
    macros.add(new Macros("SERVER_ROOT", FilenameUtils.normalize(root.getAbsolutePath())));
    macros.add(new Macros("BIN_FOLDER", FilenameUtils.normalize(binFolder.getAbsolutePath())));
    macros.add(new Macros("JREBEL_PATH", FilenameUtils.normalize(jrebelPath.getAbsolutePath())));
    macros.add(new Macros("JREBEL_PROPERTIES", StringUtils.propertiesInJavaCLIFormat(envProperties)));
    return macros;
  }

  protected static String replaceMacroses(String text, Set<Macros> macros) {
    for (Macros macro : macros) {
      text = macro.replaceIn(text);
    }
    return text;
  }

  /**
   * A script template shipped beside the modifiers.
   */
  protected static String loadtextResource(String name) throws IOException {
    InputStream in = AbstractModifier.class.getResourceAsStream(name);
    if (in == null) {
      throw new IOException("Resource not found: " + name);
    }
    try {
      return IOUtils.toString(in, "UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * A file of the given name in the folder, written in place (its source is itself).
   */
  protected static ChangedFile makeChangedFileAtTheSameFolder(File folder, String name, String text, boolean executable) {
    File file = new File(folder, name);
    return new ChangedFile(file, file, text, executable);
  }

  protected static String convertXmlDocToString(Document document) throws IOException {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));
      return writer.toString();
    } catch (Exception e) {
      throw new IOException("Can't write xml document: " + e.getMessage());
    }
  }
}
