/*
 * Builds a remoting Configuration from two XML sources: the remote descriptor supplies the remote
 * id, and rebel.xml supplies classpath directories and web links, each turned into a Dir with an
 * Ant-style include/exclude filter. build() parses the remote descriptor before rebel.xml, so a
 * missing id fails before any directory is read. A directory name may start with a ${var} prefix,
 * which is expanded against the canonical workspace root, the canonical project root or a custom
 * JRebel property. Directory warnings go through warn() to the console log and, once setLogger has
 * been called, also to that logger.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.PathUtil;
import com.talnolio.jrebel.remoting.util.XmlUtil;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class ConfigurationBuilder {
  
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(ConfigurationBuilder.class);
  
  private final Source rebelXml;
  private final Source rebelRemoteXml;
  private final File workspacePath;
  private final File projectPath;
  /**
   * Optional and null until setLogger is called; warn() checks for null before using it.
   */
  private Logger logger;
  
  public ConfigurationBuilder(
          @NotNull Source rebelXml,
          @NotNull Source rebelRemoteXml,
          @NotNull File projectRoot,
          @NotNull File workspaceRoot
  ) {
    
    consoleLog.debug("Constructing remote configuration: " +
        " rebelXml[" + rebelXml + "]" +
        " rebelRemoteXml[" + rebelRemoteXml + "]" +
        " projectRoot[" + projectRoot + "]" +
        " workspaceRoot[" + workspaceRoot + "]"
        , new Object[0]);
    
    if (rebelXml == null)  {
      throw new IllegalArgumentException("rebelXml is required");
    }
    if (rebelRemoteXml == null) {
      throw new IllegalArgumentException("rebelRemoteXml is required");
    }
    if (projectRoot == null) {
      throw new IllegalArgumentException("projectRoot is required");
    }
    if (workspaceRoot == null) {
      throw new IllegalArgumentException("workspaceRoot is required");
    }
    
    final File wp;
    final File pp;
    try {
      // Canonical roots resolve relative parts and links, so paths built from them and the
      // relative path computed in readDirEntry compare canonical to canonical; an IOException is
      // rethrown unchecked.
      wp = workspaceRoot.getCanonicalFile();
      pp = projectRoot.getCanonicalFile();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.workspacePath = wp;
    this.projectPath = pp;
  }
  
  /** Also shows the warnings about the configured directories in the IDE's remoting output. */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  private void warn(String msg) {
    consoleLog.warn(msg, new Object[0]);
    if (logger != null) {
      logger.warn(msg);
    }
  }

  @NotNull
  public Configuration build() {
    Configuration configuration = new Configuration();
    // The remote descriptor is parsed first, so an error there stops build() before rebel.xml is
    // opened.
    parseRebelRemote(configuration);
    parseRebelXml(configuration);
    return configuration;
  }
  
  private void parseRebelRemote(@NotNull Configuration configuration) {
    consoleLog.debug("Parsing '" + rebelRemoteXml.getPath() + "'", new Object[0]);
    
    InputStream is = null;
    try {
      is = rebelRemoteXml.getInputStream();
      // A null stream counts as a missing file; this, like every exception in the try block, is
      // wrapped into a ConfigurationError naming the source path.
      if (is == null) {
        throw new FileNotFoundException("rebel-remote.xml not found");
      }
      XMLElement rootElement = XmlUtil.parse(is);
      XMLElement idElement = XmlUtil.getChildElement(rootElement, "id");
      if (idElement == null) {
        throw new IllegalStateException("ID attribute missing from rebel-remote.xml");
      }
        
      // The text content of the id child becomes the remote id, e.g. an id element holding abc
      // gives "abc".
      configuration.setRemoteId(idElement.getContent());
      
      consoleLog.debug("Parsed '{}' content:\n id: {}", 
          new Object[] { rebelRemoteXml.getPath(), configuration.getRemoteId() }
      );
    
    } catch (Exception ex) {
      throw new ConfigurationError("Error parsing rebel-remote.xml from " + rebelRemoteXml.getPath(), ex);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
  
  private void parseRebelXml(@NotNull Configuration configuration) {
    // The source is read once only for debug output and then opened again for parsing, so it is
    // consumed twice.
    logSourceContent(rebelXml);
    InputStream is = null;
    try {
      is = rebelXml.getInputStream();
      parseRebelXml(is, configuration);
    } catch (IOException ex) {
      throw new ConfigurationError("Failed to open rebel.xml from " + rebelXml.getPath(), ex);
    } catch (XMLParseException ex) {
      throw new ConfigurationError("Failed to parse rebel.xml from " + rebelXml.getPath(), ex);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private void logSourceContent(@NotNull Source rebelXml) {
    InputStream is = null;
    try {
      is = rebelXml.getInputStream();
      // Any failure while dumping the content is ignored so that debug logging cannot stop
      // parsing.
      String remoteContent = IOUtils.toString(is, "UTF-8");
      consoleLog.debug("Remote source [{}] contents [{}]", new Object[] { rebelXml, remoteContent });
    } catch (Exception ignored) {
      
    } finally {
      IOUtils.closeQuietly(is);
    }
  }
  
  private void parseRebelXml(@NotNull InputStream is, @NotNull Configuration remoteConfiguration) throws IOException {

    XMLElement meta = XmlUtil.parse(is);
    // The root element must be named application, otherwise the whole file is rejected.
    if (!"application".equals(meta.getName())) {
      throw new ConfigurationError("Invalid rebel.xml");
    }
    
    // The classpath and web sections are optional; an absent section leaves that part of the
    // Configuration unset.
    XMLElement state = XmlUtil.getChildElement(meta, "classpath");
    if (state != null) {
      List<Dir> classpath = readClasspath(state);
      remoteConfiguration.setClassPaths(classpath);
    }
    
    XMLElement web = XmlUtil.getChildElement(meta, "web");
    if (web != null) {
      List<Link> weblink = readWeb(web);
      remoteConfiguration.setWebPaths(weblink);
    }
    
    // Unsupported 'war' parsing
    XMLElement war = XmlUtil.getChildElement(meta, "war");
    // A war element fails the build even after classpath and web were read, since the exception
    // leaves build() and the filled Configuration is never returned.
    if (war != null) {
      throw new ConfigurationError(unsupportedElementText("war"));
    }
    
  }
  
  @NotNull
  private List<Dir> readClasspath(@NotNull XMLElement classpath) throws IOException {
    
    List<Dir> dirs = new ArrayList<Dir>();
    
    XMLElement[] dirElements = XmlUtil.getChildElements(classpath, "dir");
    // Duplicates are decided by Dir equality through the HashSet; the first occurrence is kept and
    // later ones are logged and dropped, and entries for which readDirEntry returns null are
    // skipped.
    Set<Dir> alreadyReadDirs = new HashSet<Dir>();
    for (XMLElement dir: dirElements) {
      Dir d = readDirEntry(dir, ResType.classpath, "");
      if (d != null) {
        if (alreadyReadDirs.contains(d)) {
          consoleLog.warn("Duplicate path in rebel.xml: '{}'. Ignoring the duplicate.", new Object[]{dir.getAttribute("name")});
        } else {
          dirs.add(d);
          alreadyReadDirs.add(d);
        }
      }
    }
    
    // These checks run after the dirs are read, so any dirset, jar or jarset child fails the whole
    // build even when every dir is valid.
    String[] unsupportedElements = new String[]{ "dirset", "jar", "jarset" };
    for (String unsupported: unsupportedElements) {
      if (XmlUtil.getChildElements(classpath, unsupported).length > 0) {
        throw new ConfigurationError(unsupportedElementText(unsupported));
      }
    }
    
    return dirs;
  }
  
  @NotNull
  private static String unsupportedElementText(String element) {
    return String.format("JRebel Remoting does not support '%s' in rebel.xml", element);
  }
  
  @NotNull
  private List<Link> readWeb(@NotNull XMLElement web) throws IOException {

    List<Link> links = new ArrayList<Link>();
    
    XMLElement[] linkElements = XmlUtil.getChildElements(web, "link");
    // One set spans all links, so a Dir equal to one already read under an earlier link is dropped
    // from the later link.
    Set<Dir> alreadyReadDirs = new HashSet<Dir>();
    for (XMLElement linkEl: linkElements) {
      Link link = new Link();
      String linkTarget = XmlUtil.getAttribute(linkEl, "target");
      link.target = cleanUpRemotePrefix(linkTarget);
      XMLElement[] dirElements = XmlUtil.getChildElements(linkEl, "dir");
      for (XMLElement dir: dirElements) {
        Dir d = readDirEntry(dir, ResType.web, link.target);
        if (d != null) {
          if (alreadyReadDirs.contains(d)) {
            consoleLog.warn("Duplicate link dir path in rebel.xml: '{}'. Ignoring the duplicate.", new Object[]{dir.getAttribute("name")});
          } else {
            link.dirs.add(d);
            alreadyReadDirs.add(d);
          }
        }
      }
      // A link whose dirs were all empty, invalid or duplicates is left out.
      if (link.dirs.size() > 0) {
        links.add(link);
      }
    }
    
    return links;
  }
  
  @NotNull
  private static String cleanUpRemotePrefix(@Nullable String s) {
    // Trims, normalizes and converts to forward slashes; normalizeNoEndSeparator returns null for
    // a path that climbs above its root, such as "../x", hence the null check. Example: "
    // \WEB-INF\classes\ " becomes "/WEB-INF/classes" and then "WEB-INF/classes".
    s = FilenameUtils.separatorsToUnix(FilenameUtils.normalizeNoEndSeparator(StringUtils.trimToEmpty(s)));
    if (s == null) {
      return "";
    }
    if (s.startsWith("/")) {
      s = s.substring(1);
    }
    return s;
  }
  
  @Nullable
  private Dir readDirEntry(@NotNull XMLElement dir, ResType type, String target) throws IOException {

    // A missing name attribute defaults to empty, which is warned about and yields null below.
    String name = dir.getStringAttribute("name", "");

    // Backslashes become forward slashes so Windows-style names are matched by the same checks.
    String fileStr = name.replace('\\', '/');

    if (fileStr.length() == 0) {
      consoleLog.warn("rebel.xml contains an empty path", new Object[0]);
      return null;
    }
    
    File file;
    if (fileStr.startsWith("${")) {
      // The closing brace is searched from index 2; i == 2 means an empty "${}". Example:
      // "${rebel.workspace.path}/bin" finds '}' at 22, giving var "rebel.workspace.path" and
      // endPart "/bin".
      int i = fileStr.indexOf('}', 2);
      if (i == -1 || i == 2) {
        throw new ConfigurationError("Illegal variable in " + name);
      }
      String var = fileStr.substring(2, i);
      String endPart = fileStr.substring(i + 1);
      
      File dirbase;
      // rebel.workspace.path always maps to the workspace root; any other name, even
      // rebel.project.path, is first looked up as a custom JRebel property, then
      // rebel.project.path falls back to the project root, and unknown names also fall back to the
      // project root with an info message.
      if (var.equals("rebel.workspace.path")) {
        dirbase = workspacePath;
      } else {
        String customVar = JRebelConfiguration.getDefault().getCustomProperty(var);
        if (customVar != null) {
          dirbase = new File(customVar);
        } else if ("rebel.project.path".equals(var)) {
          dirbase = projectPath;
        } else {
          consoleLog.info("Warning! Undefined variable in rebel.xml: ${"+var+"} is not defined in JVM arguments or in jrebel.properties. "+
            "Replacing with full path to IDE project root. If that was intended, consider using variable ${rebel.project.path} instead.", new Object[0]);
          dirbase = projectPath;
        }
      }
      
      consoleLog.info("Expanding ${"+var+"} to '" + dirbase.getAbsolutePath() + "'", new Object[0]);
      
      // The leading slash is removed so the remainder resolves under dirbase, e.g. "/bin" becomes
      // "bin".
      if (endPart.startsWith("/")) {
        endPart = endPart.substring(1);
      }

      file = new File(dirbase, endPart).getCanonicalFile();
      // A missing directory only produces a warning; the Dir is still returned.
      if (!isExistingDirectory(file)) {
        warn("Directory '" + file + "' defined in rebel.xml was not found!");
      }
    } else {
      // A drive letter such as "C:/proj/classes" has ':' at index 1; when the project root starts
      // with "/", such an entry is warned about and skipped.
      if (fileStr.length() > 1 && fileStr.substring(1, 2).equals(":") && projectPath.getPath().startsWith("/")) {
        warn("Your filesystem seems to use unix style filenames, but rebel.xml contains the following path: '" + fileStr + "'");
        return null;
      } else {
        // Without a variable, a relative name resolves against the process working directory
        // before canonicalization.
        file = new File(fileStr).getCanonicalFile();
        if (!isExistingDirectory(file)) {
          warn("Directory '" + file + "' defined in rebel.xml was not found!");
        }
      }
    }
    
    // Patterns come from the name attribute of include and exclude children; children without that
    // attribute are not collected.
    String[] includes = collectAttributeValues(dir, "include", "name");
    String[] excludes = collectAttributeValues(dir, "exclude", "name");
    AntPathPattern filter = new AntPathPattern(includes, excludes, false);
    
    // The relative path is taken from the canonical project root to the canonical directory.
    return new Dir(file, filter, PathUtil.getRelativePath(projectPath, file), type, target);
  }
  
  @NotNull
  private String[] collectAttributeValues(
          @NotNull XMLElement xmlElement,
          @NotNull String tag,
          @NotNull String attr
  ) {
    XMLElement[] includes = XmlUtil.getChildElements(xmlElement, tag);
    List<String> strings = new ArrayList<String>();

    for (XMLElement include: includes) {
      String val = XmlUtil.getAttribute(include, attr);
      if (val != null) {
        strings.add(val);
      }
    }

    // Yields an empty array when no child carries the tag or attribute.
    return strings.toArray(new String[strings.size()]);
  }
  
  private boolean isExistingDirectory(@NotNull final File file) {
    return file.exists() && file.isDirectory();
  }
}
