/*
 * Holds what a rebel.xml root element declares: the WAR location, a class path of sources, the
 * class path fallback mode and web links. parse calls four static readers, each of which looks up
 * its own child of the root. A bad entry is reported through ReloadNotifier and skipped instead of
 * failing the whole file. Each reader returns null when nothing usable is found, and parse returns
 * null when none of the war, class path or web parts survived. filter derives a copy whose web
 * links keep only sources whose paths contain a given text.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Resources: WAR location, class path, fallback mode and web links.
 */
public class Resources {
    private static final String WAR_TAG = "war";
    private static final String FILE_TAG = "file";
    private static final String DIR_TAG = "dir";
    private static final String CLASSPATH_TAG = "classpath";
    private static final String FALLBACK_TAG = "fallback";
    private static final String DIR_ATTRIBUTE = "dir";
    private static final String JAR_TAG = "jar";
    private static final String JARSET_TAG = "jarset";
    private static final String DIRSET_TAG = "dirset";
    private static final String WEB_TAG = "web";
    private static final String LINK_TAG = "link";
    private static final String TARGET_TAG = "target";
    private static final String NAME_TAG = "name";
    private static final String DIR_KEY = "dir";
    private static final String INCLUDE_TAG = "include";
    private static final String EXCLUDE_TAG = "exclude";
    private static final String INCLUDES_ATTR = "includes";
    private static final String EXCLUDES_ATTR = "excludes";

    private static final String FALLBACK_ALL_VALUE = "all";
    private static final String FALLBACK_DEFAULT_VALUE = "default";
    private static final String TRUE_VALUE = "true";
    private static final String FALLBACK_NONE_VALUE = "none";
    private static final String FALSE_VALUE = "false";

    /**
     * The fallback modes are the ints 0, 1 and 2. getFallback returns them boxed, or null when no
     * valid fallback was read.
     */
    public static final int FALLBACK_ALL = 0;
    public static final int FALLBACK_DEFAULT = 1;
    public static final int FALLBACK_NONE = 2;

    /**
     * Either a directory or a JAR file. parseWar fills it with the canonical path from a DirSource
     * or a JarSource.
     */
    private final File warFile;
    private final PathSource[] classPath;
    private final Integer fallback;
    private final ResourceLink[] webLinks;

    /**
     * Integers other than the three constants fall through to their decimal text, for example 7
     * gives "7".
     */
    public static String fallbackToString(int fallback) {
        switch (fallback) {
            case FALLBACK_ALL: return FALLBACK_ALL_VALUE;
            case FALLBACK_DEFAULT: return FALLBACK_DEFAULT_VALUE;
            case FALLBACK_NONE: return FALLBACK_NONE_VALUE;
            default: return String.valueOf(fallback);
        }
    }

    /**
     *
     * @param warFile
     *            directory or file. <code>null</code> if not specified.
     * @param classPath
     *            classpath. <code>null</code> if not specified.
     * @param fallback
     *            or <code>null</code> if not defined.
     * @param webLinks
     *            or <code>null</code> if not defined.
     *
     */
    public Resources(File warFile, PathSource[] classPath, Integer fallback,
                     ResourceLink[] webLinks) {
        this.warFile = warFile;
        this.classPath = classPath;
        this.fallback = fallback;
        this.webLinks = webLinks;
    }

    public File getWarFile() {
        return warFile;
    }

    public PathSource[] getClassPath() {
        return classPath;
    }

    public Integer getFallback() {
        return fallback;
    }

    public ResourceLink[] getWebLinks() {
        return webLinks;
    }

    /**
     * A null link returns this instance unchanged. Otherwise a new Resources is built that shares
     * the WAR file, class path and fallback, and whose web links are filtered.
     */
    public Resources filter(String link) {
        if (link == null) {
            return this;
        }

        // Both sides are lowercased with backslashes turned into slashes, so "Lib" matches
        // "C:\Work\lib\a.jar" through its normalised form "c:/work/lib/a.jar".
        String normalizedLink = normalizePath(link);

        ResourceLink[] filtered = null;
        if (webLinks != null) {
            List links = new ArrayList();
            for (int i = 0; i < webLinks.length; i++) {
                PathSource[] sources = webLinks[i].getSources();
                List filteredSources = new ArrayList();
                for (int j = 0; j < sources.length; j++) {
                    String path = normalizePath(sources[j].getFile().toString());
                    // The match may start anywhere in the path, including at its first character.
                    if (path.indexOf(normalizedLink) >= 0) {
                        filteredSources.add(sources[j]);
                    }
                }

                // A link with no matching source is dropped. A kept link is rebuilt through the
                // two-argument constructor, so its exclusive flag is false.
                if (filteredSources.size() > 0) {
                    PathSource[] f = new PathSource[filteredSources.size()];
                    filteredSources.toArray(f);
                    // The target is already normalised (no leading "/", a trailing "/" unless
                    // empty), so passing it to ResourceLink again leaves it unchanged; "" stays
                    // "".
                    links.add(new ResourceLink(webLinks[i].getTarget(), f));
                }
            }

            // When no link survives, the web links become null, the same value used for "not
            // defined".
            if (links.size() > 0) {
                filtered = new ResourceLink[links.size()];
                links.toArray(filtered);
            }
        }

        return new Resources(warFile, classPath, fallback, filtered);
    }

    private static String normalizePath(String path) {
        return path.replace('\\', '/').toLowerCase();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("Resources");
        if (warFile != null) {
            buf.append(" war=[").append(warFile).append("]");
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
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The order of the fields here is independent of equals, but both cover all four fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ArrayUtils.arrayHash(classPath);
        result = prime * result + ((fallback == null) ? 0 : fallback.hashCode());
        result = prime * result + ((warFile == null) ? 0 : warFile.hashCode());
        result = prime * result + ArrayUtils.arrayHash(webLinks);
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Resources other = (Resources)obj;
        // Arrays.equals compares element by element, so the class path entries and the web links
        // are compared by their own equals.
        if (!Arrays.equals(classPath, other.classPath))
            return false;
        if (fallback == null) {
            if (other.fallback != null)
                return false;
        } else if (!fallback.equals(other.fallback))
            return false;
        if (warFile == null) {
            if (other.warFile != null)
                return false;
        } else if (!warFile.equals(other.warFile))
            return false;
        if (!Arrays.equals(webLinks, other.webLinks))
            return false;
        return true;
    }

    /**
     * Each part is read independently from the root. Because the fallback lives inside the class
     * path element, a file whose only content is a fallback, or whose class path entries are all
     * invalid with no war or web part, yields null and the fallback is lost.
     */
    static Resources parse(XmlElement2 root, String rebelXmlPath) {
        File warDir = Resources.parseWar(root, rebelXmlPath);
        PathSource[] classPath = Resources.parseClassPath(root, rebelXmlPath);
        Integer fallback = Resources.parseFallback(root, rebelXmlPath);
        ResourceLink[] webLinks = Resources.parseWeb(root, rebelXmlPath);

        if (warDir == null && classPath == null && webLinks == null) {
            return null;
        }

        return new Resources(warDir, classPath, fallback, webLinks);
    }

    private static File parseWar(XmlElement2 root, String rebelXmlPath) {
        File warDir = null;
        // Only the first "war" child is read, as returned by XmlUtils.findChild.
        XmlElement2 warEl = XmlUtils.findChild(root, WAR_TAG);
        if (warEl != null) {
            String dirStr = XmlUtils.childText(warEl, DIR_TAG);
            String fileStr = XmlUtils.childText(warEl, FILE_TAG);

            // Setting both children is a hard error: only IllegalArgumentException is caught
            // below, so this IllegalStateException propagates out of parse.
            if (dirStr != null && fileStr != null) {
                throw new IllegalStateException("'" + DIR_TAG + "' and '" + FILE_TAG + "' both cannot be defined at the same time");
            }

            if (dirStr != null) {
                try {
                    String name = PropertyResolver.resolvePlaceholders(dirStr);
                    // DirSource is used here only to check and canonicalise the path; the includes
                    // and excludes are null.
                    DirSource dirSource = new DirSource(name, null, null);
                    warDir = dirSource.getDirectory();
                } catch (IllegalArgumentException ex) {
                    ReloadNotifier.warnReload("Invalid WAR dir defined in rebel.xml (" + rebelXmlPath + "): " + ex.getMessage());
                }

            } else if (fileStr != null) {
                try {
                    String name = PropertyResolver.resolvePlaceholders(fileStr);
                    // JarSource also checks that the file opens as a JAR, so a directory or
                    // corrupt file given as "file" ends up as a warning.
                    JarSource fileSource = new JarSource(name, null, null);
                    warDir = fileSource.getJarFile();
                } catch (IllegalArgumentException ex) {
                    // After a warning warDir stays null, so a broken WAR entry behaves as if none
                    // was given.
                    ReloadNotifier.warnReload("Invalid WAR file defined in rebel.xml (" + rebelXmlPath + "): " + ex.getMessage());
                }

            }
        }

        return warDir;
    }

    private static PathSource[] parseClassPath(XmlElement2 root, String rebelXmlPath) {
        PathSource[] res = null;
        XmlElement2 cp = XmlUtils.findChild(root, CLASSPATH_TAG);
        if (cp != null) {
            // A class path element whose entries are all invalid or unknown still yields null
            // here.
            res = parseClassPathEntries(cp, rebelXmlPath);
        }
        return res;
    }

    private static Integer parseFallback(XmlElement2 root, String rebelXmlPath) {
        Integer fallback = null;

        // The class path element is looked up again, so this reader does not depend on
        // parseClassPath running first.
        XmlElement2 cp = XmlUtils.findChild(root, CLASSPATH_TAG);
        if (cp != null) {
            String fallbackStr = XmlUtils.childText(cp, FALLBACK_TAG);

            if (fallbackStr != null) {
                // The value is lowercased first, so "TRUE", "All" and "None" are accepted; "All"
                // maps to FALLBACK_ALL, which is 0.
                fallbackStr = fallbackStr.toLowerCase();
                if (FALLBACK_ALL_VALUE.equals(fallbackStr)) {
                    fallback = Integer.valueOf(FALLBACK_ALL);
                } else if (FALLBACK_DEFAULT_VALUE.equals(fallbackStr) || TRUE_VALUE.equals(fallbackStr)) {
                    fallback = Integer.valueOf(FALLBACK_DEFAULT);
                } else if (FALLBACK_NONE_VALUE.equals(fallbackStr) || FALSE_VALUE.equals(fallbackStr)) {
                    fallback = Integer.valueOf(FALLBACK_NONE);
                } else {
                    // An unknown value is reported as an error but does not throw, and the
                    // fallback stays null.
                    ReloadNotifier.errorReload("Error! Invalid '" + FALLBACK_TAG +
                        "' defined in class path of rebel.xml (" +
                        rebelXmlPath + ")" +
                        ": Supported values are '" + FALLBACK_ALL_VALUE + "', '" +
                        FALLBACK_DEFAULT_VALUE + "' and '" +
                        FALLBACK_NONE_VALUE + "'.");
                }
            }
        }
        return fallback;
    }

    private static PathSource[] parseClassPathEntries(XmlElement2 cp, String rebelXmlPath) {
        PathSource[] res = null;

        List paths = new ArrayList();

        // Every child element is visited, including the fallback element; tags other than dir,
        // jar, dirset and jarset are skipped without a warning.
        XmlElement2[] entries = XmlUtils.children(cp);
        for (int i = 0; i < entries.length; i++) {
            XmlElement2 elem = entries[i];

            // The patterns are parsed before the try, so a failure while reading include or
            // exclude children is not caught by the per-entry handler below.
            String[] includes = parseIncludes(elem);
            String[] excludes = parseExcludes(elem);

            try {
                if (DIR_TAG.equals(elem.getTagName())) {
                    // dir and jar entries take their path from "name" through
                    // XmlUtils.attributeOrText, while dirset and jarset require a "dir" attribute.
                    String name = PropertyResolver.resolvePlaceholders(XmlUtils.attributeOrText(elem, NAME_TAG));
                    PathSource source = new DirSource(name, includes, excludes);
                    paths.add(source);
                } else if (JAR_TAG.equals(elem.getTagName())) {
                    String name = PropertyResolver.resolvePlaceholders(XmlUtils.attributeOrText(elem, NAME_TAG));
                    PathSource source = new JarSource(name, includes, excludes);
                    paths.add(source);
                } else if (DIRSET_TAG.equals(elem.getTagName())) {
                    String d = PropertyResolver.resolvePlaceholders(XmlUtils.requiredAttribute(elem, DIR_ATTRIBUTE));
                    PathSource source = new DirSetSource(d, includes, excludes);
                    paths.add(source);
                } else if (JARSET_TAG.equals(elem.getTagName())) {
                    String d = PropertyResolver.resolvePlaceholders(XmlUtils.requiredAttribute(elem, DIR_ATTRIBUTE));
                    PathSource source = new JarSetSource(d, includes, excludes);
                    paths.add(source);
                }
            } catch (IllegalArgumentException ex) {
                // A failed entry, whether from an unresolved placeholder or a failed path check,
                // is reported and the loop continues with the next child.
                ReloadNotifier.warnReload("Invalid '" + elem.getTagName() + "' defined in class path of rebel.xml (" + rebelXmlPath + "): " + ex.getMessage());
            }
        }

        // An empty list becomes null rather than an empty array, matching the "not specified"
        // value of the constructor.
        if (!paths.isEmpty()) {
            res = (PathSource[])paths.toArray(new PathSource[paths.size()]);
        }

        return res;
    }

    private static ResourceLink[] parseWeb(XmlElement2 root, String rebelXmlPath) {
        ResourceLink[] res = null;
        XmlElement2 webRoot = XmlUtils.findChild(root, WEB_TAG);
        if (webRoot != null) {
            // Each link is parsed separately; a link with no valid sources returns null and is
            // left out.
            XmlElement2[] links = XmlUtils.findChildren(webRoot, LINK_TAG);
            List paths = new ArrayList();
            for (int i = 0; i < links.length; i++) {
                ResourceLink link = parseWebLink(links[i], rebelXmlPath);
                if (link != null) {
                    paths.add(link);
                }
            }
            if (!paths.isEmpty()) {
                res = (ResourceLink[])paths.toArray(new ResourceLink[paths.size()]);
            }
        }
        return res;
    }

    private static ResourceLink parseWebLink(XmlElement2 link, String rebelXmlPath) {

        // The target may be null, and ResourceLink then turns it into "".
        String target = XmlUtils.childText(link, TARGET_TAG);
        PathSource[] sources = parseWebLinkEntries(link, rebelXmlPath);
        if (sources == null) {
            return null;
        }

        return new ResourceLink(target, sources);
    }

    private static PathSource[] parseWebLinkEntries(XmlElement2 link, String rebelXmlPath) {
        PathSource[] res = null;

        List paths = new ArrayList();

        // Only dir and jar entries are recognised in a web link; dirset, jarset and other tags are
        // ignored here.
        XmlElement2[] entries = XmlUtils.children(link);
        for (int i = 0; i < entries.length; i++) {
            XmlElement2 elem = entries[i];

            String[] includes = parseIncludes(elem);
            String[] excludes = parseExcludes(elem);

            // TODO: fix duplicated code.

            try {
                if (DIR_TAG.equals(elem.getTagName())) {
                    String name = PropertyResolver.resolvePlaceholders(XmlUtils.attributeOrText(elem, NAME_TAG));
                    PathSource source = new DirSource(name, includes, excludes);
                    paths.add(source);
                } else if (JAR_TAG.equals(elem.getTagName())) {
                    String name = PropertyResolver.resolvePlaceholders(XmlUtils.attributeOrText(elem, NAME_TAG));
                    PathSource source = new JarSource(name, includes, excludes);
                    paths.add(source);
                }
            } catch (IllegalArgumentException ex) {
                ReloadNotifier.warnReload("Invalid '" + elem.getTagName() + "' defined in web link of rebel.xml (" + rebelXmlPath + "): " + ex.getMessage());
            }
        }

        // Returning null when nothing is valid makes parseWebLink drop the whole link.
        if (!paths.isEmpty()) {
            res = (PathSource[])paths.toArray(new PathSource[paths.size()]);
        }

        return res;
    }

    private static String[] parseIncludes(XmlElement2 el) {
        // A LinkedHashSet keeps the first-seen order and drops duplicates.
        Collection includes = new java.util.LinkedHashSet();

        String includesVal = XmlUtils.childText(el, INCLUDES_ATTR);
        if (includesVal != null) {
            // StringTokenizer skips empty tokens and each token is trimmed, so "a, b,,a" gives [a,
            // b]. Values from include children are added untrimmed.
            StringTokenizer st = new StringTokenizer(includesVal, ",");
            while(st.hasMoreTokens()) {
                includes.add(st.nextToken().trim());
            }
        }

        XmlElement2[] includeEntries = XmlUtils.findChildren(el, INCLUDE_TAG);
        for (int j = 0; j < includeEntries.length; j++) {
            XmlElement2 includeEntry = includeEntries[j];
            String includeVal = XmlUtils.requiredAttribute(includeEntry, NAME_TAG);
            includes.add(includeVal);
        }
        // With no patterns an empty array is returned, and PathSource turns it into null.
        return toPathArray(includes);
    }

    private static String[] parseExcludes(XmlElement2 el) {
        // Built the same way as the includes: comma-separated text first, then each exclude
        // child's required name, in first-seen order without duplicates.
        Collection excludes = new java.util.LinkedHashSet();

        String excludesVal = XmlUtils.childText(el, EXCLUDES_ATTR);
        if (excludesVal != null) {
            StringTokenizer st = new StringTokenizer(excludesVal, ",");
            while(st.hasMoreTokens()) {
                excludes.add(st.nextToken().trim());
            }
        }

        XmlElement2[] excludeEntries = XmlUtils.findChildren(el, EXCLUDE_TAG);
        for (int j = 0; j < excludeEntries.length; j++) {
            XmlElement2 excludeEntry = excludeEntries[j];
            String excludeVal = XmlUtils.requiredAttribute(excludeEntry, NAME_TAG);
            excludes.add(excludeVal);
        }
        return toPathArray(excludes);
    }

    private static String[] toPathArray(Collection paths) {
        String[] res = (String[])paths.toArray(new String[paths.size()]);
        // Convert path separators
        for (int i = 0; i < res.length; i++) {
            // Each pattern is passed through StringUtils.replaceSeparators with "/" before it
            // reaches a PathSource.
            res[i] = StringUtils.replaceSeparators(res[i], "/");
        }
        return res;
    }

    /**
     * The only mutable state of this class. It takes no part in equals, hashCode or toString, so
     * two instances that differ only here compare equal.
     */
    private String configFileName = "rebel" + ".xml";

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

}
