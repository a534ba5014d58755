/*
 * Holds one parsed rebel.xml configuration: an optional WAR location, classpath entries, a
 * fallback mode and web links, plus the strict and unfiltered flags and the config file name. The
 * static parse entry point records generator metadata in preferences, then reads each section
 * independently. Bad entries are reported through notifyInvalidRebelXml and skipped instead of
 * failing the whole parse. After construction only the config file name can change, and
 * filterByFileName and filterByPath return new, narrowed copies whose web links keep only the
 * matching sources.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class Resources {

  private static final Logger log = LoggerFactory.getLogger("Core");
  /**
   * Read once when the class loads. When true, problems are written to the log instead of being
   * sent to the IDE.
   */
  private static final boolean suppressResourceWarnings = ConfigurationFactory.getInstance().getBoolean("rebel.suppress_resource_warnings");

  private static final String generatedByKey = "generated-by";
  private static final String buildToolVersionKey = "build-tool-version";
  private static final String pluginVersionKey = "plugin-version";
  private static final String warKey = "war";
  private static final String fileKey = "file";
  private static final String dirTag = "dir";
  private static final String classpathKey = "classpath";
  private static final String fallbackKey = "fallback";

  private static final String dirElement = "dir";
  private static final String jarTag = "jar";
  private static final String jarsetTag = "jarset";
  private static final String dirsetTag = "dirset";
  private static final String webTag = "web";
  private static final String linkTag = "link";
  private static final String targetAttr = "target";
  private static final String nameAttr = "name";
  private static final String dirAttr = "dir";
  private static final String includeTag = "include";
  private static final String excludeTag = "exclude";
  private static final String includesAttr = "includes";
  private static final String excludesAttr = "excludes";

  private static final String allValue = "all";
  private static final String defaultValue = "default";
  private static final String trueValue = "true";
  private static final String noneValue = "none";
  private static final String falseValue = "false";

  /**
   * Fallback modes parsed from the classpath element's 'fallback' attribute. The field that holds
   * them is null when the attribute is absent or invalid.
   */
  public static final int FALLBACK_ALL = 0;
  public static final int FALLBACK_DEFAULT = 1;
  public static final int FALLBACK_NONE = 2;

  public static String fallbackName(int fallback) {
    switch (fallback) {
    case FALLBACK_ALL : return allValue;
    case FALLBACK_DEFAULT : return defaultValue;
    case FALLBACK_NONE : return noneValue;
    }
    // Values outside the three constants are printed as their number, so 7 gives '7'.
    return String.valueOf(fallback);
  }

  private final File war;
  private final AbstractFileSet[] classpathEntries;
  private final Integer fallback;
  private final ResourceLink[] webLinks;

  /**
   * Defaults to 'rebel.xml' and is the only field that can change after construction. It takes no
   * part in equals or hashCode.
   */
  private String configFileName;
  private final boolean strictMode;
  private final boolean unfiltered;

  public Resources(File war, AbstractFileSet[] classpathEntries, Integer fallback, ResourceLink[] webLinks, boolean strictMode) {
      // Delegates with unfiltered set to false.
      this(war, classpathEntries, fallback, webLinks, false, strictMode);
  }

  public Resources(File war, AbstractFileSet[] classpathEntries, Integer fallback, ResourceLink[] webLinks, boolean unfiltered, boolean strictMode) {
      this.configFileName = "rebel.xml";
      this.war = war;
      this.classpathEntries = classpathEntries;
      this.fallback = fallback;
      this.webLinks = webLinks;
      this.strictMode = strictMode;
      this.unfiltered = unfiltered;
  }

  public File getWar() {
    return war;
  }

  public AbstractFileSet[] getClasspathEntries() {
    return classpathEntries;
  }

  public Integer getFallback() {
    return fallback;
  }

  public ResourceLink[] getWebLinks() {
    return webLinks;
  }

  /**
   * Builds a copy whose web links point at fileName inside each directory source. For each link,
   * every directory source that contains the file contributes a new pattern-free source for the
   * file itself, and other source types are dropped. Links left without sources are removed, and
   * if none survive the web links are null. For example, sources /w/a and /w/b, with only
   * /w/b/index.jsp existing, give one source, /w/b/index.jsp.
   */
  public Resources filterByFileName(String fileName) {
    if (fileName == null || fileName.length() == 0) {
      return this;
    }

    ResourceLink[] links = null;
    if (webLinks != null) {
      List linksList = new ArrayList();
      for (ResourceLink l : webLinks) {
        AbstractFileSet[] sources = l.getSources();
        List sourcesList = new ArrayList();
        for (AbstractFileSet s : sources) {
          if (s instanceof DirectorySource) {
            DirectorySource dir = (DirectorySource) s;
            File file = new File(dir.getFile(), fileName);
            if (file.exists()) {
              sourcesList.add(new DirectorySource(file.getAbsolutePath(), null, null));
            }
          }
        }
        if (sourcesList.size() > 0) {
          AbstractFileSet[] sourcesCopy = new AbstractFileSet[sourcesList.size()];
          sourcesList.toArray(sourcesCopy);
          linksList.add(new ResourceLink(l.getPath(), sourcesCopy));
        }
      }
      if (linksList.size() > 0) {
        links = new ResourceLink[linksList.size()];
        linksList.toArray(links);
      }
    }

    // The copy is built through the five-argument constructor, so its unfiltered flag is false and
    // its config file name is the default.
    return new Resources(war, classpathEntries, fallback, links, strictMode);
  }
  
  /**
   * Keeps only the web link sources whose path contains the given text, compared
   * case-insensitively with backslashes treated as slashes. Classpath, war and fallback carry over
   * unchanged. For example, 'Web\App' matches a source at 'C:\proj\web\app'. An empty string
   * matches every source, since indexOf of '' is 0.
   */
  public Resources filterByPath(String path) {
    if (path == null)
      return this;
    
    path = normalizePath(path);
    
    ResourceLink[] links = null;
    if (webLinks != null) {
      List linksList = new ArrayList();
      for (ResourceLink l : webLinks) {
        AbstractFileSet[] sources = l.getSources();
        List sourcesList = new ArrayList();
        for (AbstractFileSet s : sources) {
          String file = normalizePath(s.getFile().toString());
          if (file.indexOf(path) >= 0) {
            sourcesList.add(s);
          }
        }
        
        // A link is kept only if at least one source matched. It is rebuilt with the two-argument
        // ResourceLink constructor, so its enabled flag is false, and the same holds in
        // filterByFileName.
        if (sourcesList.size() > 0) {
          AbstractFileSet[] sourcesCopy = new AbstractFileSet[sourcesList.size()];
          sourcesList.toArray(sourcesCopy);
          linksList.add(new ResourceLink(l.getPath(), sourcesCopy));
        }
      }
      
      if (linksList.size() > 0) {
        links = new ResourceLink[linksList.size()];
        linksList.toArray(links);
      }
    }

    return new Resources(war, classpathEntries, fallback, links, strictMode);
  }
  
  private static String normalizePath(String file) {
    return file.replace('\\', '/').toLowerCase();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Resources");
    if (war != null) {
      sb.append(" war=[").append(war).append("]");
    }
    if (classpathEntries != null) {
      sb.append(" classpath=").append(Arrays.asList(classpathEntries));
    }
    if (fallback != null) {
      sb.append(" fallback=").append(fallback);
    }
    if (webLinks != null) {
      sb.append(" web=").append(Arrays.asList(webLinks));
    }
    return sb.toString();
  }

  /**
   * Covers war, classpath entries, fallback and web links only, matching equals. strictMode,
   * unfiltered and the config file name are ignored.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtils.arrayHashCode(classpathEntries);
    result = prime * result + (fallback == null ? 0 : fallback.hashCode());
    result = prime * result + (war == null ? 0 : war.hashCode());
    result = prime * result + ArrayUtils.arrayHashCode(webLinks);
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Resources other = (Resources) obj;
    // Arrays.equals compares entries in order, so the same entries in a different order make two
    // configurations unequal.
    if (!Arrays.equals(classpathEntries, other.classpathEntries))
      return false;
    if (fallback == null) {
      if (other.fallback != null)
        return false;
    }
    else if (!fallback.equals(other.fallback))
      return false;
    if (war == null) {
      if (other.war != null)
        return false;
    }
    else if (!war.equals(other.war))
      return false;
    if (!Arrays.equals(webLinks, other.webLinks))
      return false;
    return true;
  }

  /**
   * Preferences are stored before any section is parsed, so they are written even when the result
   * is null. A null result means no war, classpath entry or web link survived parsing, and a
   * fallback alone does not make a configuration.
   */
  static Resources parse(XmlElement root, String configFileName, boolean strictMode) {
    storePreferences(root);
    File war = parseWar(root, configFileName);
    AbstractFileSet[] classpathEntries = parseClasspath(root, configFileName);
    Integer fallback = parseFallback(root, configFileName);
    ResourceLink[] web = parseWeb(root, configFileName);
    if (war == null && classpathEntries == null && web == null) {
      return null;
    } else {
      return new Resources(war, classpathEntries, fallback, web, strictMode);
    }
  }

  /**
   * The three root attributes are written in one transaction. Any exception is logged at debug
   * level and swallowed, so a failure to store them does not stop parsing.
   */
  private static void storePreferences(XmlElement root) {
    try {
      PreferencesTransaction tx = new PreferencesTransaction();
      putIfPresent(XmlUtils.getAttribute(root, generatedByKey), "rebel-xml.generated-by", tx);
      putIfPresent(XmlUtils.getAttribute(root, buildToolVersionKey), "rebel-xml.build-tool-version", tx);
      putIfPresent(XmlUtils.getAttribute(root, pluginVersionKey), "rebel-xml.plugin-version", tx);
      PreferencesFactory.getInstance(RebelSettings.getMetadataDir()).run(tx);
    } catch (Exception e) {
      log.debug("Error storing preferences from rebel.xml", e);
    }
  }

  private static void putIfPresent(String val, String key, PreferencesTransaction tx) {
    if (val != null) {
      tx.put(key, val);
    }
  }

  /**
   * Returns the WAR directory or archive named by the war element, after placeholder expansion.
   * Giving both 'dir' and 'file' throws IllegalStateException, which is not caught here, while an
   * invalid path gives a warning and null.
   */
  private static File parseWar(XmlElement root, String configFile) {
    File war = null;
    XmlElement warTag = XmlUtils.findChild(root, warKey);
    if (warTag != null) {
      String dir = XmlUtils.getAttribute(warTag, dirTag);
      String file = XmlUtils.getAttribute(warTag, fileKey);
      if (dir != null && file != null) {
        throw new IllegalStateException("'dir' and 'file' both cannot be defined at the same time");
      }
      if (dir != null) {
        // An IllegalArgumentException from placeholder expansion or from the source constructor
        // becomes a warning, and war stays null.
        try {
          war = new DirectorySource(PlaceholderResolver.resolvePlaceholders(dir), null, null).getDirectoryFile();
        }
        catch (IllegalArgumentException e) {
          notifyInvalidRebelXml("Invalid WAR dir defined in rebel.xml (" + configFile + "): " + e.getMessage(),
                  IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_WAR_DIR);
        }
      }
      else if (file != null) {
        try {
          war = new JarSource(PlaceholderResolver.resolvePlaceholders(file), null, null).getJarFile();
        }
        catch (IllegalArgumentException e) {
          notifyInvalidRebelXml("Invalid WAR file defined in rebel.xml (" + configFile + "): " + e.getMessage(),
                  IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_WAR_FILE);
        }
      }
    }
    return war;
  }

  /**
   * Joins the entries of every classpath element in document order. An empty result becomes null,
   * so parse can tell that no classpath was given.
   */
  private static AbstractFileSet[] parseClasspath(XmlElement root, String configFile) {
    List classpath = new ArrayList();
    XmlElement[] classpathTags = XmlUtils.findChildren(root, classpathKey);
    for (int i = 0; i < classpathTags.length; i++) {
      // Duplicates are detected per classpath element, so the same entry listed under two
      // classpath elements is kept twice.
      classpath.addAll(parseClasspathElements(classpathTags[i], configFile));
    }
    return classpath.isEmpty() ? null : (AbstractFileSet[]) classpath.toArray(new AbstractFileSet[classpath.size()]);
  }

  /**
   * Reads the fallback attribute from the classpath element that findChild returns. Matching is
   * case-insensitive, with 'true' as an alias for default and 'false' for none. For example, 'ALL'
   * gives FALLBACK_ALL, while 'yes' raises an error-level notification and leaves the result null.
   */
  private static Integer parseFallback(XmlElement root, String configFile) {
    Integer fallback = null;
    XmlElement classpathTag = XmlUtils.findChild(root, classpathKey);
    if (classpathTag != null) {
      String fallbackAttribute = XmlUtils.getAttribute(classpathTag, fallbackKey);
      if (fallbackAttribute != null) {
        fallbackAttribute = fallbackAttribute.toLowerCase();
        if (allValue.equals(fallbackAttribute)) {
          fallback = FALLBACK_ALL;
        }
        else if (defaultValue.equals(fallbackAttribute) || trueValue.equals(fallbackAttribute)) {
          fallback = FALLBACK_DEFAULT;
        }
        else if (noneValue.equals(fallbackAttribute) || falseValue.equals(fallbackAttribute)) {
          fallback = FALLBACK_NONE;
        }
        else {
          String errorMsg = "Invalid 'fallback' defined in class path of rebel.xml (" + configFile + "): "
                  + "Supported values are '" + allValue + "', '" + defaultValue + "' and '" + noneValue + "'.";
          notifyInvalidRebelXml(errorMsg, IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_INVALID_FALLBACK_VALUE);
        }
      }
    }
    return fallback;
  }

  /**
   * Turns each child of a classpath element into a source according to its tag name. 'dir' and
   * 'jar' take a name attribute or text, 'dirset' and 'jarset' take a required 'dir' attribute,
   * and every value is placeholder-expanded.
   */
  private static List parseClasspathElements(XmlElement cpEl, String configFile) {
    List resources = new ArrayList();
    for (XmlElement resourceEl : XmlUtils.getChildren(cpEl)) {
      String[] includes = parseIncludes(resourceEl);
      String[] excludes = parseExcludes(resourceEl);
      try {
        AbstractFileSet r = null;
        if (dirElement.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getAttributeOrText(resourceEl, nameAttr));
          r = new DirectorySource(name, includes, excludes);
        }
        else if (jarTag.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getAttributeOrText(resourceEl, nameAttr));
          r = new JarSource(name, includes, excludes);
        }
        else if (dirsetTag.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getRequiredAttribute(resourceEl, dirAttr));
          r = new DirectorySet(name, includes, excludes);
        }
        else if (jarsetTag.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getRequiredAttribute(resourceEl, dirAttr));
          r = new JarSet(name, includes, excludes);
        }
        // Unknown tag names leave r null. Null is never added, so contains returns false and the r
        // != null check skips the element without a message. Duplicates are judged by the sources'
        // equals and reported as warnings, and the first one is kept.
        if (resources.contains(r)) {
          String errorMsg = "Duplicate '" + r + "' defined in class path of " + "rebel.xml" + " (" + configFile + ")";
          notifyInvalidRebelXml(errorMsg, IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT);
        } else if (r != null) {
          resources.add(r);
        }
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException skips only this element, and the loop continues with the
        // next one.
        String errorMsg = "Invalid '" + resourceEl.getName() + "' defined in class path of " + "rebel.xml" + " (" + configFile + "): " + e.getMessage();
        notifyInvalidRebelXml(errorMsg, IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT);
      }
    }
    return resources;
  }

  /**
   * Collects the links from every link element under every web element, in document order. Links
   * without any valid source are dropped, and an empty result becomes null.
   */
  private static ResourceLink[] parseWeb(XmlElement root, String configFile) {
    XmlElement[] webTags = XmlUtils.findChildren(root, webTag);
    List links = new ArrayList();
    for (int i = 0; i < webTags.length; i++) {
      XmlElement[] linkTags = XmlUtils.findChildren(webTags[i], linkTag);
      for (int j = 0; j < linkTags.length; j++) {
        ResourceLink link;
          link = parseLink(linkTags[j], configFile);
        if (link != null) {
          links.add(link);
        }
      }
    }
    return links.isEmpty() ? null : (ResourceLink[]) links.toArray(new ResourceLink[0]);
  }

  /**
   * A missing target attribute is passed as null, which ResourceLink turns into the empty path.
   */
  private static ResourceLink parseLink(XmlElement linkEl, String configFile) {
    ResourceLink retVal = null;
    String target = XmlUtils.getAttribute(linkEl, targetAttr);
    AbstractFileSet[] source = parseLinkElements(linkEl, configFile);
    if (source != null) {
      retVal = new ResourceLink(target, source);
    }
    return retVal;
  }

  /**
   * Only 'dir' and 'jar' children become sources here, and other children, including include and
   * exclude elements, add nothing. Returns null rather than an empty array when no source is
   * valid, because ResourceLink rejects an empty array.
   */
  private static AbstractFileSet[] parseLinkElements(XmlElement linkEl, String configFile) {
    AbstractFileSet[] retVal = null;
    ArrayList sourcesAL = new ArrayList();
    for (XmlElement resourceEl : XmlUtils.getChildren(linkEl)) {
      String[] includes = parseIncludes(resourceEl);
      String[] excludes = parseExcludes(resourceEl);
      try {
        if (dirElement.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getAttributeOrText(resourceEl, nameAttr));
          sourcesAL.add(new DirectorySource(name, includes, excludes));
        }
        else if (jarTag.equals(resourceEl.getName())) {
          String name = PlaceholderResolver.resolvePlaceholders(XmlUtils.getAttributeOrText(resourceEl, nameAttr));
          sourcesAL.add(new JarSource(name, includes, excludes));
        }
      } catch (IllegalArgumentException e) {
        String errorMsg = "Invalid '" + resourceEl.getName() + "' defined in web link of " + "rebel.xml" + " (" + configFile + "): " + e.getMessage();
        notifyInvalidRebelXml(errorMsg, IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_LINK_VALUE);
      }
    }
    if (!sourcesAL.isEmpty()) {
      retVal = (AbstractFileSet[]) sourcesAL.toArray(new AbstractFileSet[sourcesAL.size()]);
    }
    return retVal;
  }

  private static String[] parseIncludes(XmlElement resourceEl) {
    Collection setOfIncludes = new LinkedHashSet();
    String includes = XmlUtils.getAttribute(resourceEl, includesAttr);
    if (includes != null) {
      StringTokenizer st = new StringTokenizer(includes, ",");
      while (st.hasMoreTokens()) {
        setOfIncludes.add(st.nextToken().trim());
      }
    }
    XmlElement[] includeEls = XmlUtils.findChildren(resourceEl, includeTag);
    for (int i = 0; i < includeEls.length; i++) {
      setOfIncludes.add(XmlUtils.getRequiredAttribute(includeEls[i], nameAttr));
    }
    return toPatternArray(setOfIncludes);
  }

  /**
   * Applies the same rules as parseIncludes to the 'excludes' attribute and the exclude children.
   */
  private static String[] parseExcludes(XmlElement resourceEl) {
    Collection setOfExcludes = new LinkedHashSet();
    String excludes = XmlUtils.getAttribute(resourceEl, excludesAttr);
    if (excludes != null) {
      StringTokenizer st = new StringTokenizer(excludes, ",");
      while (st.hasMoreTokens()) {
        setOfExcludes.add(st.nextToken().trim());
      }
    }
    XmlElement[] excludeEls = XmlUtils.findChildren(resourceEl, excludeTag);
    for (int i = 0; i < excludeEls.length; i++) {
      setOfExcludes.add(XmlUtils.getRequiredAttribute(excludeEls[i], nameAttr));
    }
    return toPatternArray(setOfExcludes);
  }

  /**
   * Each pattern is passed through StringUtils.strip with '/' after the caller's set has already
   * removed duplicates.
   */
  private static String[] toPatternArray(Collection patterns) {
    String[] retVal = (String[]) patterns.toArray(new String[0]);
    for (int i = 0; i < retVal.length; i++) {
      retVal[i] = StringUtils.strip(retVal[i], "/");
    }
    return retVal;
  }
  public String getConfigFileName() {
    return configFileName;
  }

  public void setConfigFileName(String configFileName) {
    this.configFileName = configFileName;
  }

  public boolean isStrictMode() {
    return strictMode;
  }

  public boolean isUnfiltered() {
    return unfiltered;
  }

  /**
   * When warnings are suppressed, every message goes to log.error whatever its level. Otherwise
   * the IDE receives a notification titled 'Invalid rebel.xml' with the given level and type.
   */
  private static void notifyInvalidRebelXml(String message, IDENotificationLevel level, IDENotificationType type) {
    if (suppressResourceWarnings)
      log.error(message);
    else 
      IDENotificationsFactory.getInstance().notify("Invalid rebel.xml", message, level, type);
  }
}
