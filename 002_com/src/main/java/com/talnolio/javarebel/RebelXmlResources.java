/*
 * Turns a rebel.xml root element into a value holding a WAR location, class path file sets, a
 * fallback mode and web resource links, and can derive copies narrowed to one web file or to a
 * path substring. parse first records the generator attributes as preferences, then runs parseWar,
 * parseClassPath, parseFallback and parseWebLinks in turn. Paths pass through
 * PropertyPlaceholders.expandPlaceholders, and the IllegalArgumentException it or the file set
 * constructors raise is caught and sent through notifyInvalidRebelXml, so the offending entry is
 * skipped and parsing continues. The derived copies are built through the five-argument
 * constructor.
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

/**
 * Resources configured in a rebel.xml file.
 */
public class RebelXmlResources {
  private static final Logger LOG = LoggerFactory.getLogger("Core");
  /**
   * Read once when the class loads; when true, rebel.xml problems are written to the error log
   * instead of being raised as IDE notifications.
   */
  private static final boolean SUPPRESS_RESOURCE_WARNINGS = ConfigurationFactory.getInstance().getBoolean("rebel.suppress_resource_warnings");
  /**
   * Attribute and element names looked up in rebel.xml; DIR, DIR_ELEMENT and DIR_NAME all hold
   * "dir" and match the same name.
   */
  private static final String GENERATED_BY = "generated-by";
  private static final String BUILD_TOOL_VERSION = "build-tool-version";
  private static final String PLUGIN_VERSION = "plugin-version";
  private static final String WAR = "war";
  private static final String FILE = "file";
  private static final String DIR = "dir";
  private static final String CLASSPATH = "classpath";
  private static final String FALLBACK = "fallback";
  private static final String DIR_ELEMENT = "dir";
  private static final String JAR = "jar";
  private static final String JARSET = "jarset";
  private static final String DIRSET = "dirset";
  private static final String WEB = "web";
  private static final String LINK = "link";
  private static final String TARGET = "target";
  private static final String NAME = "name";
  private static final String DIR_NAME = "dir";
  private static final String INCLUDE = "include";
  private static final String EXCLUDE = "exclude";
  private static final String INCLUDES = "includes";
  private static final String EXCLUDES = "excludes";
  private static final String ALL = "all";
  private static final String DEFAULT = "default";
  private static final String TRUE = "true";
  private static final String NONE = "none";
  private static final String FALSE = "false";

  /**
   * Codes kept in the fallback field; parseFallback maps "all" to 0, "default" or "true" to 1, and
   * "none" or "false" to 2.
   */
  public static final int FALLBACK_ALL = 0;
  public static final int FALLBACK_DEFAULT = 1;
  public static final int FALLBACK_NONE = 2;

  /**
   * An unknown code is not rejected but printed as its number, e.g. 7 gives "7".
   */
  public static String fallbackName(int fallback) {
    switch (fallback) {
      case FALLBACK_ALL:
        return ALL;
      case FALLBACK_DEFAULT:
        return DEFAULT;
      case FALLBACK_NONE:
        return NONE;
      default:
        return String.valueOf(fallback);
    }
  }


  private final File war;
  private final AbstractFileSet[] classPath;
  /**
   * Null when the first classpath element has no fallback attribute or an unsupported value.
   */
  private final Integer fallback;
  private final ResourceLink[] webLinks;
  /**
   * The only mutable field; it is left out of equals and hashCode, and copies made by
   * resolveWebFile or filterClassPath start again from "rebel.xml".
   */
  private String configFileName = "rebel.xml";
  /**
   * Set from parse's parseExtendedTags argument.
   */
  private final boolean lenient;
  /**
   * Can be true only through the six-argument constructor; the five-argument one, used by parse
   * and by the copy methods, passes false.
   */
  private final boolean strict;

  /**
   * @param lenient are we running in lenient mode 
   */
  public RebelXmlResources(File war, AbstractFileSet[] classPath, Integer fallback, ResourceLink[] webLinks,
                              boolean strict, boolean lenient) {
    this.war = war;
    this.classPath = classPath;
    this.fallback = fallback;
    this.webLinks = webLinks;
    this.lenient = lenient;
    this.strict = strict;
  }

  public RebelXmlResources(File war, AbstractFileSet[] classPath, Integer fallback, ResourceLink[] webLinks,
                           boolean lenient) {
    // Fixes strict to false.
    this(war, classPath, fallback, webLinks, false, lenient);
  }

  public File getWar() {
    return war;
  }

  /**
   * Returns the field's own array, so changes a caller makes to it are seen by this object.
   */
  public AbstractFileSet[] getClassPath() {
    return classPath;
  }

  public Integer getFallback() {
    return fallback;
  }

  public ResourceLink[] getWebLinks() {
    return webLinks;
  }

  /**
   * Builds a copy whose web links point at one named entry inside their directory sources; null or
   * empty filename returns this object unchanged. For example a link with directory source
   * /app/web and filename "index.jsp" keeps a single source /app/web/index.jsp if that file
   * exists, while jar sources and links with no match are dropped.
   */
  public RebelXmlResources resolveWebFile(String filename) {
    if(filename == null || filename.length() == 0) {
      return this;
    }

    ResourceLink[] newWebLinks = null;

    if(webLinks != null) {
      List<ResourceLink> newWebLinkList = new ArrayList<ResourceLink>();

      for(ResourceLink link : webLinks) {
        AbstractFileSet[] srcs = link.getSources();
        List<AbstractFileSet> newSrcs = new ArrayList<AbstractFileSet>();

        for(AbstractFileSet src : srcs) {
          if(src instanceof DirectorySource) {
            DirectorySource dir = (DirectorySource)src;

            // The name is resolved relative to each source directory, so it may hold a sub-path.
            File file = new File(dir.getDirectoryFile(), filename);

            if(file.exists()) {
              // The narrowed source carries no include or exclude patterns from the original
              // directory.
              newSrcs.add(new DirectorySource(file.getAbsolutePath(), null, null));
            }
          }
        }

        // A link whose sources all vanished is left out instead of being kept with an empty array.
        if(newSrcs.size() > 0) {
          AbstractFileSet[] newSrcsArr = new AbstractFileSet[newSrcs.size()];
          newSrcs.toArray(newSrcsArr);

          newWebLinkList.add(new ResourceLink(link.getPath(), newSrcsArr));
        }
      }

      // When no link survives the copy gets null web links, the same "nothing configured" value
      // parse uses.
      if(newWebLinkList.size() > 0) {
        newWebLinks = new ResourceLink[newWebLinkList.size()];
        newWebLinkList.toArray(newWebLinks);
      }
    }

    // WAR, class path and fallback are shared unchanged with the copy.
    return new RebelXmlResources(this.war, this.classPath, this.fallback, newWebLinks, this.lenient);
  }

  /**
   * Filter out everything that doesn't contain the given string
   * 
   * @return the filtered sources
   */
  public RebelXmlResources filterClassPath(String str) {
    // Despite the name only the web links are filtered; the class path array is passed on
    // untouched. Both sides are normalized, so str "C:\Proj\Web" becomes "c:/proj/web" and matches
    // a source "c:\proj\web\src", which normalizes to "c:/proj/web/src".
    if (str == null) {
      return this;
    }
    str = normalizePath(str);
    ResourceLink[] newWebLinks = null;

    if (webLinks != null) {
      List<ResourceLink> newLinks = new ArrayList<ResourceLink>();

      for (ResourceLink link : webLinks) {
        AbstractFileSet[] srcs = link.getSources();
        List<AbstractFileSet> newSrcs = new ArrayList<AbstractFileSet>();

        for (AbstractFileSet src : srcs) {
          String srcStr = normalizePath(src.getFile().toString());

          // A plain substring test, so "web" also matches a source under "/webapp".
          if (srcStr.indexOf(str) >= 0) {
            newSrcs.add(src);
          }
        }

        if (newSrcs.size() > 0) {
          AbstractFileSet[] newSrcsArr = new AbstractFileSet[newSrcs.size()];
          newSrcs.toArray(newSrcsArr);

          newLinks.add(new ResourceLink(link.getPath(), newSrcsArr));
        }
      }

      if (newLinks.size() > 0) {
        newWebLinks = new ResourceLink[newLinks.size()];
        newLinks.toArray(newWebLinks);
      }
    }

    // As in resolveWebFile, a result with no matching link has null web links.
    return new RebelXmlResources(war, classPath, fallback, newWebLinks, lenient);
  }

  private static String normalizePath(String str) {
    // Makes matching independent of separator style and letter case.
    return str.replace('\\', '/').toLowerCase();
  }

  /**
   * Parts that are null are left out of the text.
   */
  public String toString() {
    StringBuilder buf = new StringBuilder("Resources");

    if (war != null) {
      buf.append(" war=[").append(war).append("]");
    }

    if (classPath != null) {
      buf.append(" classpath=").append(Arrays.asList(classPath));
    }

    if (fallback != null) {
      buf.append(" fallback=").append(fallback);
    }

    if (webLinks != null) {
      buf.append(" web=").append(Arrays.asList(webLinks));
    }

    return buf.toString();
  }

  /**
   * Built from the same four fields equals compares; configFileName, lenient and strict are
   * ignored by both, so objects differing only in those are equal.
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;

    result = prime * result + ArrayUtils.arrayHashCode(classPath);
    result = prime * result + ((fallback == null) ? 0 : fallback.hashCode());
    result = prime * result + ((war == null) ? 0 : war.hashCode());
    result = prime * result + ArrayUtils.arrayHashCode(webLinks);

    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    final RebelXmlResources other = (RebelXmlResources)obj;

    // Arrays.equals compares element by element and treats two null arrays as equal.
    if (!Arrays.equals(classPath, other.classPath)) {
      return false;
    }

    if (fallback == null) {
      if (other.fallback != null) {
        return false;
      }
    } else if (!fallback.equals(other.fallback)) {
      return false;
    }

    if (war == null) {
      if (other.war != null) {
        return false;
      }
    } else if (!war.equals(other.war)) {
      return false;
    }

    if (!Arrays.equals(webLinks, other.webLinks)) {
      return false;
    }

    return true;
  }

  /**
   * Returns null when neither a WAR, a class path nor a web link was found; a fallback attribute
   * on its own is not enough. parseExtendedTags becomes the lenient flag of the result.
   */
  static RebelXmlResources parse(XmlElement e, String sourcePath, boolean parseExtendedTags) {
    // Runs before the content checks, so the generator attributes are recorded even when the file
    // yields no resources.
    storePreferences(e);

    File war = parseWar(e, sourcePath);
    AbstractFileSet[] classPath = parseClassPath(e, sourcePath);
    Integer fallback = parseFallback(e, sourcePath);
    ResourceLink[] webLinks = parseWebLinks(e, sourcePath);

    if (war == null && classPath == null && webLinks == null) {
      return null;
    }

    return new RebelXmlResources(war, classPath, fallback, webLinks, parseExtendedTags);
  }

  /**
   * Any Exception while writing is logged at debug level only, so a preferences failure does not
   * stop parsing.
   */
  private static void storePreferences(XmlElement e) {
    try {
      PreferencesTransaction t = new PreferencesTransaction();

      // Only attributes present on the root are put, and all of them are written by a single run
      // of the transaction.
      putIfNotNull(XmlUtils.getAttribute(e, GENERATED_BY), "rebel-xml.generated-by", t);
      putIfNotNull(XmlUtils.getAttribute(e, BUILD_TOOL_VERSION), "rebel-xml.build-tool-version", t);
      putIfNotNull(XmlUtils.getAttribute(e, PLUGIN_VERSION), "rebel-xml.plugin-version", t);

      // Written to the metadata file given by PluginConfig, which PropertyPlaceholders also checks
      // for writability when it loads.
      PreferencesFactory.getInstance(PluginConfig.getMetadataFile()).run(t);
    } catch (Exception ex) {
      LOG.debug("Error storing preferences from rebel.xml", ex);
    }
  }

  private static void putIfNotNull(String nullable, String key, PreferencesTransaction t) {
    if (nullable != null) {
      t.put(key, nullable);
    }
  }

  private static File parseWar(XmlElement e, String sourcePath) {
    File war = null;
    // Only the war child found by findChild is read.
    e = XmlUtils.findChild(e, WAR);

    if (e != null) {
      String dir = XmlUtils.getAttribute(e, DIR);
      String file = XmlUtils.getAttribute(e, FILE);

      if (dir != null && file != null) {
        // Unlike the errors below, this one is not caught here and propagates out of parse.
        throw new IllegalStateException("'dir' and 'file' both cannot be defined at the same time");
      }

      if (dir != null) {
        try {
          // The DirectorySource is built to expand and validate the path; only its resolved File
          // is kept, with no patterns.
          DirectorySource d = new DirectorySource(PropertyPlaceholders.expandPlaceholders(dir), null, null);

          war = d.getFile();
        } catch (IllegalArgumentException ex) {
          notifyInvalidRebelXml("Invalid WAR dir defined in rebel.xml (" + sourcePath + "): " + ex.getMessage(), IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_WAR_DIR);
        }
      } else if (file != null) {
        try {
          JarSource f = new JarSource(PropertyPlaceholders.expandPlaceholders(file), null, null);

          war = f.getFile();
        } catch (IllegalArgumentException ex) {
          notifyInvalidRebelXml("Invalid WAR file defined in rebel.xml (" + sourcePath + "): " + ex.getMessage(), IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_WAR_FILE);
        }
      }
    }

    return war;
  }

  /**
   * Class path entries from every classpath element are concatenated in document order; when none
   * yields an entry the result is null, not an empty array.
   */
  private static AbstractFileSet[] parseClassPath(XmlElement e, String sourcePath) {
    List<AbstractFileSet> result = new ArrayList<AbstractFileSet>();
    XmlElement[] allElements = XmlUtils.findChildren(e, CLASSPATH);

    for (XmlElement element: allElements) {
      result.addAll(parseClassPathElements(element, sourcePath));
    }

    return result.isEmpty() ? null : result.toArray(new AbstractFileSet[result.size()]);
  }

  /**
   * Reads the attribute only from the classpath element findChild returns, while parseClassPath
   * reads all of them. The value is lower-cased first, so "TRUE" becomes "true" and maps to
   * FALLBACK_DEFAULT.
   */
  private static Integer parseFallback(XmlElement e, String sourcePath) {
    Integer result = null;

    e = XmlUtils.findChild(e, CLASSPATH);

    if (e != null) {
      String fallback = XmlUtils.getAttribute(e, FALLBACK);

      if (fallback != null) {
        fallback = fallback.toLowerCase();

        if (ALL.equals(fallback)) {
          result = Integer.valueOf(FALLBACK_ALL);
        } else if (DEFAULT.equals(fallback) || TRUE.equals(fallback)) {
          result = Integer.valueOf(FALLBACK_DEFAULT);
        } else if (NONE.equals(fallback) || FALSE.equals(fallback)) {
          result = Integer.valueOf(FALLBACK_NONE);
        } else {
          // An unsupported value is reported at ERROR level and the result stays null.
          notifyInvalidRebelXml("Invalid 'fallback' defined in class path of rebel.xml (" + sourcePath + "): Supported values are '" + ALL + "', '" + DEFAULT + "' and '" + NONE + "'.", IDENotificationLevel.ERROR, IDENotificationType.REBEL_XML_ERROR_INVALID_FALLBACK_VALUE);
        }
      }
    }

    return result;
  }

  /**
   * Each child becomes one file set; dir and jar take a name attribute or the element text, while
   * dirset and jarset require a dir attribute. Other element names produce no instruction and are
   * skipped silently.
   */
  private static List<AbstractFileSet> parseClassPathElements(XmlElement element, String sourcePath) {
    List<AbstractFileSet> list = new ArrayList<AbstractFileSet>();

    for (XmlElement informant: XmlUtils.getChildren(element)) {
      // Patterns are parsed outside the try block, so errors from them are not turned into a
      // notification here.
      String[] includes = parseIncludes(informant);
      String[] excludes = parseExcludes(informant);

      try {
        AbstractFileSet instruction = null;

        if (DIR.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getAttributeOrText(informant, NAME));

          instruction = new DirectorySource(value, includes, excludes);
        } else if (JAR.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getAttributeOrText(informant, NAME));

          instruction = new JarSource(value, includes, excludes);
        } else if (DIRSET.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getRequiredAttribute(informant, DIR));

          instruction = new DirectorySet(value, includes, excludes);
        } else if (JARSET.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getRequiredAttribute(informant, DIR));

          instruction = new JarSet(value, includes, excludes);
        }

        // Duplicates are found through the file sets' equals; for an unrecognized element
        // instruction is null, contains finds nothing because the list holds no nulls, and the
        // null check then skips it.
        if (list.contains(instruction)) {
          notifyInvalidRebelXml("Duplicate '" + instruction + "' defined in class path of rebel.xml (" + sourcePath + ")", IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT);
        } else if (instruction != null) {
          list.add(instruction);
        }
      } catch (IllegalArgumentException ex) {
        // Failed placeholder expansion or construction drops only this child; the rest of the
        // class path is still parsed.
        notifyInvalidRebelXml("Invalid '" + informant.getName() + "' defined in class path of rebel.xml (" + sourcePath + "): " + ex.getMessage(), IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT);
      }
    }

    return list;
  }

  /**
   * Links from every web element are collected; links without a valid source are dropped, and an
   * empty result becomes null.
   */
  private static ResourceLink[] parseWebLinks(XmlElement e, String sourcePath) {
    XmlElement[] webElements = XmlUtils.findChildren(e, WEB);
    List<ResourceLink> result = new ArrayList<ResourceLink>();

    for (XmlElement web: webElements) {
      XmlElement[] allElements = XmlUtils.findChildren(web, LINK);

      for (XmlElement element: allElements) {
        ResourceLink link = parseWebLink(element, sourcePath);

        if (link != null) {
          result.add(link);
        }
      }
    }

    return result.isEmpty() ? null : result.toArray(new ResourceLink[0]);
  }

  private static ResourceLink parseWebLink(XmlElement el, String sourcePath) {
    // The target attribute may be missing, in which case the link is built with a null path.
    String targetDir = XmlUtils.getAttribute(el, TARGET);
    AbstractFileSet[] resources = parseLinkElements(el, sourcePath);

    if (resources == null) {
      return null;
    }

    return new ResourceLink(targetDir, resources);
  }

  /**
   * Only dir and jar children are supported inside a link; other names are ignored. Returns null
   * when no source was built.
   */
  private static AbstractFileSet[] parseLinkElements(XmlElement element, String sourcePath) {
    AbstractFileSet[] ar = null;
    List<AbstractFileSet> list = new ArrayList<AbstractFileSet>();

    for (XmlElement informant: XmlUtils.getChildren(element)) {
      String[] includes = parseIncludes(informant);
      String[] excludes = parseExcludes(informant);

      try {
        if (DIR.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getAttributeOrText(informant, NAME));

          list.add(new DirectorySource(value, includes, excludes));
        } else if (JAR.equals(informant.getName())) {
          String value = PropertyPlaceholders.expandPlaceholders(XmlUtils.getAttributeOrText(informant, NAME));

          list.add(new JarSource(value, includes, excludes));
        }
      } catch (IllegalArgumentException ex) {
        notifyInvalidRebelXml("Invalid '" + informant.getName() + "' defined in web link of rebel.xml (" + sourcePath + "): " + ex.getMessage(), IDENotificationLevel.WARN, IDENotificationType.REBEL_XML_ERROR_INVALID_LINK_VALUE);
      }
    }

    if (!list.isEmpty()) {
      ar = list.toArray(new AbstractFileSet[list.size()]);
    }

    return ar;
  }

  /**
   * Merges the comma-separated includes attribute with the name of each include child; the
   * LinkedHashSet drops repeats and keeps first-seen order. For includes="a, b,a" plus a child
   * named c the set holds a, b, c before normalization.
   */
  private static String[] parseIncludes(XmlElement element) {
    Collection<String> coll = new LinkedHashSet<String>();

    String includes = XmlUtils.getAttribute(element, INCLUDES);

    if (includes != null) {
      // StringTokenizer skips empty tokens, so "a,,b" gives a and b; tokens are trimmed but child
      // names are not.
      StringTokenizer st = new StringTokenizer(includes, ",");

      while (st.hasMoreTokens()) {
        coll.add(st.nextToken().trim());
      }
    }

    XmlElement[] allChildren = XmlUtils.findChildren(element, INCLUDE);

    for (XmlElement informant: allChildren) {
      coll.add(XmlUtils.getRequiredAttribute(informant, NAME));
    }

    return toNormalizedArray(coll);
  }

  /**
   * Same merging as parseIncludes, for the excludes attribute and exclude children.
   */
  private static String[] parseExcludes(XmlElement element) {
    Collection<String> coll = new LinkedHashSet<String>();

    String excludes = XmlUtils.getAttribute(element, EXCLUDES);

    if (excludes != null) {
      StringTokenizer st = new StringTokenizer(excludes, ",");

      while (st.hasMoreTokens()) {
        coll.add(st.nextToken().trim());
      }
    }

    XmlElement[] allChildren = XmlUtils.findChildren(element, EXCLUDE);

    for (XmlElement informant: allChildren) {
      coll.add(XmlUtils.getRequiredAttribute(informant, NAME));
    }

    return toNormalizedArray(coll);
  }

  private static String[] toNormalizedArray(Collection<String> coll) {
    // An empty collection gives an empty array, never null.
    String[] array = coll.toArray(new String[0]);

    for (int i = 0; i < array.length; i++) {
      // Each pattern goes through ensureSuffix with "/" before it is handed to the file set
      // constructors.
      array[i] = StringUtils.ensureSuffix(array[i], "/");
    }

    return array;
  }

  public String getConfigFileName() {
    return configFileName;
  }

  /**
   * The only setter; the value is not carried into copies made by resolveWebFile or
   * filterClassPath.
   */
  public void setConfigFileName(String configFileName) {
    this.configFileName = configFileName;
  }

  public boolean isLenient() {
    return lenient;
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * Every parse problem in this class is reported through here, with its level and type passed to
   * the IDE notification unless warnings are suppressed.
   */
  private static void notifyInvalidRebelXml(String message, IDENotificationLevel level, IDENotificationType type) {
    if(SUPPRESS_RESOURCE_WARNINGS) {
      LOG.error(message);
    } else {
      IDENotificationsFactory.getInstance().notify("Invalid rebel.xml", message, level, type);
    }    
  }
}
