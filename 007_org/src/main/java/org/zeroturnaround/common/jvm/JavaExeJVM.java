/*
 * Describes a Java runtime given by the path of its executable and learns its system properties by
 * running that executable. The constructor records the canonical file's modification time and
 * whether a j9vm folder sits beside it. evaluateSystemProperties extracts zt-launchingsupport.jar
 * into tmpDir, runs the target JVM on it with the requested property names, parses the XML it
 * prints and merges the pairs into javaProps, which later calls reuse.
 */
package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * This JavaVM implementation targets java.exe and J9.exe executables.
 */
public class JavaExeJVM extends AbstractJavaVM {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);

  /**
   * Read from rebel.ide.jvm_eval.timeout_seconds with a default of 2, giving 2000 ms; a run that
   * exceeds it ends in an IOException.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf
      .getInteger("rebel.ide.jvm_eval.timeout_seconds", 2);
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);
  private static final String PROPERTIES_EVAL_LIBRARY_JAR = "zt-launchingsupport.jar";

  private final File tmpDir;
  private final String pathToJava;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;
  private final boolean hasJ9VMFolder;

  public JavaExeJVM(String pathToJava, File tmpDir) {
    this.pathToJava = pathToJava;
    long lastModified = 0;
    boolean hasJ9VMFolder = false;
    log.debug("JavaExeJVM: pathToJava=" + pathToJava + " tmpDir=" + tmpDir);
    // The bare name "java" names no file to inspect, so lastModified stays 0 and hasJ9VMFolder
    // false, as they also do when canonicalizing fails.
    if (!"java".equals(pathToJava)) {
      try {
        final File javaFile = new File(pathToJava).getCanonicalFile();
        lastModified = javaFile.lastModified();
        hasJ9VMFolder = new File(javaFile.getParent(), "j9vm").exists();
      } catch (IOException e) {
        log.error(e);
      }
    }
    this.lastModified = lastModified;
    this.hasJ9VMFolder = hasJ9VMFolder;
    log.debug("JavaExeJVM: hasJ9VMFolder=" + hasJ9VMFolder);

    this.tmpDir = tmpDir;
  }

  @NotNull
  public String pathToJavaExe() {
    return pathToJava;
  }

  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    // A j9vm folder beside the executable marks an IBM JVM without running it; otherwise the
    // parent's check decides.
    return hasJ9VMFolder || super.isIBM();
  }

  @Override
  @NotNull
  public Map<String, String> getVersionProperties() {
    try {
      // Any failure, a timeout included, yields an empty map, and nothing is cached for it.
      return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
    } catch (IOException e) {
      log.error("Got exception while evaluating sys properties", e);
      return Collections.emptyMap();
    }
  }

  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties) throws IOException {
    // Returns the cached map itself, so a call runs nothing once every requested name has been
    // seen, including names stored with an empty value.
    if (javaProps.keySet().containsAll(properties)) return javaProps;

    final String text = getSystemEvaluationXml(properties);
    // Null or empty output caches nothing, so the returned map may lack requested names and the
    // next call runs the JVM again.
    if (text != null && text.length() > 0) {
      final Map<String, String> map = getPropertyNameValuePairs(text);

      for (String prop: properties) {
        // Properties missing from the output get an empty value.
        if (!map.containsKey(prop)) map.put(prop, "");
      }

      javaProps.putAll(map);
    }

    return javaProps;
  }

  @NotNull
  private File getPropertiesEvalLibrary() throws IOException {

    final File launchingSupportJar = new File(tmpDir, PROPERTIES_EVAL_LIBRARY_JAR);
    // The jar is extracted only when absent or empty; an existing non-empty copy in tmpDir is
    // reused as is.
    if (!launchingSupportJar.exists() || launchingSupportJar.length() == 0) {
      InputStream jarStream = JavaHomeJVM.class.getClassLoader().getResourceAsStream("lib/" + PROPERTIES_EVAL_LIBRARY_JAR);
      if (jarStream == null) throw new IllegalStateException("lib/" + PROPERTIES_EVAL_LIBRARY_JAR + " not found");
      OutputStream outStream = null;
      try {
        outStream = FileUtils.openOutputStream(launchingSupportJar);
        IOUtils.copy(jarStream, outStream);
      } finally {
        IOUtils.closeQuietly(outStream);
        IOUtils.closeQuietly(jarStream);
      }
    }
    if (!launchingSupportJar.exists()) throw new IOException(PROPERTIES_EVAL_LIBRARY_JAR + " not found at " + launchingSupportJar);

    return launchingSupportJar;
  }

  private String getSystemEvaluationXml(@NotNull List<String> properties) throws IOException {

    File launchingSupportJar = getPropertiesEvalLibrary();
    String mainType = "org.zeroturnaround.launching.support.SystemProperties";


    List<String> allArgs = new ArrayList<String>();
    allArgs.addAll(Arrays.asList(pathToJava, "-cp", launchingSupportJar.getAbsolutePath()));
    // Forcing UTF-8 in the child matches the UTF-8 decoding SafeExec applies to standard output.
    allArgs.add("-Dfile.encoding=UTF-8");
    allArgs.add(mainType);
    allArgs.addAll(properties);

    log.debug("JavaExeJVM.evaluateSystemProperties command= " + allArgs.toString());
    SafeExec.ExecResult result = new SafeExec("UTF-8")
      .setTimeOutInMs(SYSTEM_PROP_EVAL_TIMEOUT_MS)
      .exec(allArgs.toArray(new String[allArgs.size()]));

    log.debug("System properties evaluation process output: \nout:\n{}\nerror:\n{}", result.output, result.errorOutput);

    // The exit code is not checked; only standard output is returned for parsing.
    return result.output;
  }

  @NotNull
  private Map<String, String> getPropertyNameValuePairs(@NotNull String xml) {
    Map<String, String> map = new HashMap<String, String>();

    Document document = XmlUtil.loadXml(xml);
    Element envs = document.getDocumentElement();

    NodeList list = envs.getChildNodes();
    int length = list.getLength();
    // Only direct children of the root named property are read; a repeated name keeps its last
    // value, and a missing name attribute gives the key "" under DOM rules.
    for (int i = 0; i < length; i++) {
      Node node = list.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if (element.getNodeName().equals("property")) {
          String name = element.getAttribute("name");
          String value = element.getTextContent();

          map.put(name, value);
        }
      }
    }

    return map;
  }
}
