/*
 * Reports system properties of a Java executable by launching it as a child process. The
 * constructor canonicalizes the path and records the file's modification time and whether a j9vm
 * folder sits beside it. evaluateSystemProperties extracts a helper jar into tmpDir and runs the
 * executable on it with the requested property names. It then parses the XML the child prints into
 * a name-to-value map and merges that map into the javaProps cache. Later requests whose names are
 * all cached skip the process.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaExeJVM extends AbstractJavaVM {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);
  /**
   * Normal evaluation timeout in seconds, read from the rebel.ide.jvm_eval.timeout_seconds setting
   * with a default of 2, which gives 2000 ms on the next line.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger("rebel.ide.jvm_eval.timeout_seconds", 2);
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);
  /**
   * Fixed 10-second (10000 ms) timeout used by cacheJvmProperties for a first, slower lookup.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG = (int) TimeUnit.SECONDS.toMillis(10);
  private static final String PROPERTIES_EVAL_LIBRARY_JAR = "zt-launchingsupport.jar";
  private final File tmpDir;
  private final String pathToJava;
  /**
   * Holds every property value read so far. evaluateSystemProperties returns this same map, so
   * callers see later additions to it.
   */
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;
  /**
   * Set when a j9vm directory sits beside the executable, and isIBM then reports an IBM JVM even
   * if the base class does not.
   */
  private final boolean hasJ9VMFolder;

  /**
   * Makes sure the stack trace of a failed evaluation is logged only on the first failure for this
   * instance.
   */
  private boolean hasLoggedStacktraceForEval = false;

  public JavaExeJVM(String pathToJavaExe, File tmpDir) {
    pathToJava = getCanonicalPath(pathToJavaExe);
    long lastModified = 0;
    boolean hasJ9VMFolder = false;
    log.debug("JavaExeJVM: pathToJava={}, tmpDir={}", pathToJava, tmpDir);
    // A bare java command has no file path to inspect, so lastModified stays 0 and hasJ9VMFolder
    // stays false.
    if (!"java".equals(pathToJava)) {
      File javaFile = new File(pathToJava);
      lastModified = javaFile.lastModified();
      hasJ9VMFolder = new File(javaFile.getParent(), "j9vm").exists();
    }
    this.lastModified = lastModified;
    this.hasJ9VMFolder = hasJ9VMFolder;
    log.debug("JavaExeJVM: hasJ9VMFolder={}", hasJ9VMFolder);
    this.tmpDir = tmpDir;
  }

  /**
   * Resolves relative or linked spellings of the same executable to one canonical path, but keeps
   * the bare command java as it is.
   */
  private static String getCanonicalPath(String pathToJava) {
    if ("java".equals(pathToJava)) {
      return "java";
    }
    try {
      return new File(pathToJava).getCanonicalFile().getPath();
    } catch (IOException e) {
      log.warn(e);
      // Fall back to the path as given
      return pathToJava;
    }
  }

  @Override
  @NotNull
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    return hasJ9VMFolder || super.isIBM();
  }

  @Override
  @NotNull
  public Map<String, String> getVersionProperties() {
    return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
  }

  @Override
  public void cacheJvmProperties() {
    // Runs the lookup with the long timeout so the results land in javaProps. Later
    // getVersionProperties calls with the short timeout then return from the cache, and the map
    // returned here is discarded.
    log.debug("Trying to look up jvm properties with longer timeout of {} ms", SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
    evaluateSystemProperties(JVMUtil.JVM_PROPERTIES, SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
  }

  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties) {
    return evaluateSystemProperties(properties, SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL);
  }

  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties, int timeOutInMs) {
    // For example, if earlier calls cached a and b, a request for a alone returns at once. A
    // request for a and c runs the process again for both names.
    if (javaProps.keySet().containsAll(properties)) {
      // All requested properties are cached in a memory
      return javaProps;
    }
    // Read jvm properties and update internal cache
    javaProps.putAll(execJavaAndReadMap(properties, timeOutInMs));
    return javaProps;
  }

  @NotNull
  private File getPropertiesEvalLibrary() throws IOException {
    File libraryJar = new File(tmpDir, PROPERTIES_EVAL_LIBRARY_JAR);
    // Extracts the bundled jar only when it is missing or zero-length, so a file left by an
    // earlier run is reused. The jar is looked up under lib/ through the class loader of
    // JavaHomeJVM.
    if (!libraryJar.isFile() || libraryJar.length() == 0) {
      InputStream jarStream = JavaHomeJVM.class.getClassLoader().getResourceAsStream("lib/" + PROPERTIES_EVAL_LIBRARY_JAR);
      if (jarStream != null) {
        OutputStream outStream = null;
        try {
          outStream = FileUtils.openOutputStream(libraryJar);
          IOUtils.copy(jarStream, outStream);
        } finally {
          IOUtils.closeQuietly(outStream);
          IOUtils.closeQuietly(jarStream);
        }
      } else {
        // Without the resource there is nothing to run, so this throws IllegalStateException,
        // which execJavaAndReadMap catches like any other exception.
        throw new IllegalStateException("lib/" + PROPERTIES_EVAL_LIBRARY_JAR + " not found");
      }
    }
    // Checks again after extraction, because the copy may still have left no regular file.
    if (!libraryJar.isFile()) {
      throw new IOException(PROPERTIES_EVAL_LIBRARY_JAR + " not found at " + libraryJar);
    }
    return libraryJar;
  }

  private String getSystemEvaluationXml(@NotNull final List<String> properties, int timeOutInMs) throws IOException {
    // Builds the command from the executable, -cp with the helper jar, a 16 MB heap cap, UTF-8
    // file encoding, the helper's main class and then each property name as an argument. It
    // returns the child's standard output as text.
    File libraryJar = getPropertiesEvalLibrary().getAbsoluteFile();

    List<String> allArgs = new ArrayList<String>();
    allArgs.add(pathToJava);
    allArgs.addAll(Arrays.asList(new String[]{"-cp", libraryJar.getPath()}));
    allArgs.add("-Xmx16M");
    allArgs.add("-Dfile.encoding=UTF-8");
    allArgs.add("org.zeroturnaround.launching.support.SystemProperties");
    allArgs.addAll(properties);

    log.debug("JavaExeJVM.evaluateSystemProperties command= {}", allArgs);
    log.debug("Using timeout of {} ms", timeOutInMs);

    // Output is decoded as UTF-8, matching the encoding forced on the child, and the run is
    // bounded by timeOutInMs.
    SafeExec.ExecResult result = new SafeExec("UTF-8")
      .setTimeOutInMs(timeOutInMs)
      .setWorkDir(getJavaWorkDir())
      .exec(allArgs.toArray(new String[allArgs.size()]));

    // Error output and a nonzero exit code are only logged, and whatever output was produced is
    // still returned and parsed.
    if (StringUtils.isNotBlank(result.errorOutput) || result.exitCode != 0) {
      log.warn("Resolving system props failed: `{}`, exitCode: {}, args: `{}`", result.errorOutput, result.exitCode, allArgs);
    }

    log.trace("System properties evaluation process output:\n{}\nerror:\n{}", result.output, result.errorOutput);

    return result.output;
  }

  @Nullable
  private File getJavaWorkDir() {
    if ("java".equals(pathToJava)) {
      return null; // use default;
    }
    // Runs the child from the executable's own directory.
    return new File(pathToJava).getParentFile();
  }

  @NotNull
  private Map<String, String> execJavaAndReadMap(@NotNull List<String> properties, int timeOutInMs) {
    long start = System.currentTimeMillis();
    try {
      Map<String, String> map = new LinkedHashMap<String, String>();
      try {
        map = getPropertyNameValuePairs(getSystemEvaluationXml(properties, timeOutInMs));
        // Names the helper did not report are stored as empty strings, so a later request for them
        // counts as cached instead of launching the process again.
        for (String prop : properties) {
          if (!map.containsKey(prop)) {
            map.put(prop, "");
          }
        }
        return map;
      } catch (Exception e) {
        String msg = "Unable to read system properties, path: `{}`, props: {}";
        // The full stack trace is logged once per instance, and later failures log only the
        // message.
        if (hasLoggedStacktraceForEval) {
          log.warn(msg, pathToJava, properties);
        } else {
          log.warn(msg, pathToJava, properties, e);
          hasLoggedStacktraceForEval = true;
        }
        // An empty result leaves the cache untouched, so the same names are tried again on the
        // next call.
        return Collections.emptyMap();
      }
    } finally {
      // Timing is logged in the finally block, so it covers both success and failure.
      log.info("Evaluating jvm properties took {} ms", System.currentTimeMillis() - start);
    }
  }

  @NotNull
  private Map<String, String> getPropertyNameValuePairs(@NotNull String xml) {
    // Blank text, or XML for which XmlUtil.loadXml returns null, gives an empty map.
    if (StringUtils.isBlank(xml)) return Collections.emptyMap();
    Map<String, String> map = new HashMap<String, String>();
    Document document = XmlUtil.loadXml(xml);
    if (document == null) return Collections.emptyMap();
    // Expects direct child elements named property that carry a name attribute and hold the value
    // as text. For example, <x><property name="p">v</property></x> yields p=v. The root name is
    // not checked and other nodes and tags are skipped. A missing name attribute gives an empty
    // key, and for a duplicate name the later value wins.
    Element envs = document.getDocumentElement();
    NodeList list = envs.getChildNodes();
    for (int i = 0, length = list.getLength(); i < length; ++i) {
      Node node = list.item(i);
      short type = node.getNodeType();
      if (type != Node.ELEMENT_NODE) continue;
      Element element = (Element) node;
      String tagName = element.getNodeName();
      if (!"property".equals(tagName)) continue;
      String name = element.getAttribute("name");
      String value = element.getTextContent();
      map.put(name, value);
    }
    return map;
  }
}
