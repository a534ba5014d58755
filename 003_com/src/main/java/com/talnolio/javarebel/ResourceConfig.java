/*
 * Holds one configuration's resource settings and parses them from a DOM element: a WAR location,
 * an ordered class path of pattern sets, a fallback code and web links. parse runs one helper for
 * each part, and each helper looks for the first matching element anywhere under the root. parse
 * returns null when war, class path and web links are all absent. IllegalArgumentException from
 * entry constructors or placeholder resolution is echoed through Logger2 and the entry is skipped,
 * so the valid siblings survive. Each helper returns null instead of an empty array, and include
 * and exclude lists keep their document order without duplicates.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceConfig implements Serializable {

    private final File war;
    private final PatternSet[] classpath;
    /**
     * 0 stands for "all", 1 for "default" or "true", and 2 for "none" or "false", as set by
     * parseFallback. It is null when the attribute is absent or invalid.
     */
    private final Integer fallback;
    private final WebLink[] web;

    /**
     * The arrays are stored as given, and any of the four values may be null.
     */
    public ResourceConfig(File war, PatternSet[] classpath, Integer fallback, WebLink[] web) {
        this.war = war;
        this.classpath = classpath;
        this.fallback = fallback;
        this.web = web;
    }

    public File getWar() {
        return war;
    }

    public PatternSet[] getClasspath() {
        return classpath;
    }

    public Integer getFallback() {
        return fallback;
    }
    
    public WebLink[] getWeb() {
        return web;
    }

    public String toString() {
        StringBuffer out = new StringBuffer("Resources");

        if (war != null) {
            out.append(" war=[").append(war).append("]");
        }

        if (classpath != null) {
            out.append(" classpath=").append(Arrays.asList(classpath));
        }

        if (fallback != null) {
            out.append(" fallback=").append(fallback);
        }

        if (web != null) {
            out.append(" web=").append(Arrays.asList(web));
        }

        return out.toString();
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same four fields that equals compares, so equal configs get equal hashes.
        result = prime * result + HashUtil.hashCode(classpath);
        result = prime * result + ((fallback == null) ? 0 : fallback.hashCode());
        result = prime * result + ((war == null) ? 0 : war.hashCode());
        result = prime * result + HashUtil.hashCode(web);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ResourceConfig other = (ResourceConfig) obj;
        // Arrays are compared element by element, so the order of class path entries matters.
        if (!Arrays.equals(classpath, other.classpath)) return false;
        if (fallback == null) {
            if (other.fallback != null) return false;
        } else if (!fallback.equals(other.fallback)) return false;
        if (war == null) {
            if (other.war != null) return false;
        } else if (!war.equals(other.war)) return false;
        if (!Arrays.equals(web, other.web)) return false;
        return true;
    }

    /**
     * path is used only in error messages. Example: a root holding only <classpath fallback="all">
     * with no valid entries has war, classpath and web all null, so parse returns null and the
     * fallback is dropped.
     */
    static ResourceConfig parse(Element rootNode, String path) {
        File war = parseWar(rootNode, path);
        PatternSet[] classpath = parseClasspath(rootNode, path);
        Integer fallback = parseFallback(rootNode, path);
        WebLink[] web = parseWeb(rootNode, path);

        if (war == null && classpath == null && web == null) {
            return null;
        }

        return new ResourceConfig(war, classpath, fallback, web);
    }

    /**
     * getElementsByTagName searches every descendant, so the first war element in document order
     * is used. Setting both dir and file throws IllegalStateException, which this method does not
     * catch.
     */
    private static File parseWar(Element rootNode, String path) {
        File war = null;
        NodeList list = rootNode.getElementsByTagName("war");
        Element e = (Element) list.item(0);
        if (e != null) {
            String dir = XmlUtil.getAttribute(e, "dir");
            String jar = XmlUtil.getAttribute(e, "file");
            if (dir != null && jar != null) {
                throw new IllegalStateException("'dir' and 'file' both cannot be defined at the same time");
            }
            if (dir != null) {
                // The DirectoryEntry or JarSet is built only to get its File. If it fails, the
                // error is echoed and war stays null.
                try {
                    String resolved = PropertyResolver.resolvePlaceholders(dir);
                    war = new DirectoryEntry(resolved, null, null).getFile();
                } catch (IllegalArgumentException iae) {
                    Logger2.echo();
                    Logger2.echo("JRebel: Error! Invalid WAR dir defined in rebel.xml (" + path + "): " + iae.getMessage());
                    Logger2.echo();
                }
            } else if (jar != null) {
                try {
                    String resolved = PropertyResolver.resolvePlaceholders(jar);
                    war = new JarSet(resolved, null, null).getFile();
                } catch (IllegalArgumentException iae) {
                    Logger2.echo();
                    Logger2.echo("JRebel: Error! Invalid WAR file defined in rebel.xml (" + path + "): " + iae.getMessage());
                    Logger2.echo();
                }
            }
        }

        return war;
    }

    private static PatternSet[] parseClasspath(Element rootNode, String path) {
        PatternSet[] result = null;
        NodeList list = rootNode.getElementsByTagName("classpath");
        Element e = (Element) list.item(0);
        if (e != null) {
            result = parseClasspathEntries(e, path);
        }

        return result;
    }

    /**
     * Reads the same first classpath element as parseClasspath. The value is lowercased first, so
     * "TRUE" gives 1.
     */
    private static Integer parseFallback(Element rootNode, String path) {
        Integer i = null;
        NodeList list = rootNode.getElementsByTagName("classpath");
        Element e = (Element) list.item(0);
        if (e != null) {
            String fallback = XmlUtil.getAttribute(e, "fallback");
            if (fallback != null) {
                fallback = fallback.toLowerCase();
                if ("all".equals(fallback)) {
                    i = new Integer(0);
                } else if ("default".equals(fallback) || "true".equals(fallback)) {
                    i = new Integer(1);
                } else if ("none".equals(fallback) || "false".equals(fallback)) {
                    i = new Integer(2);
                } else {
                    // An unrecognised value is reported and the fallback stays null.
                    Logger2.echo();
                    Logger2.echo("JRebel: Error! Invalid 'fallback' defined in class path of rebel.xml (" + path + ")" + ": Supported values are '" + "all" + "', '" + "default" + "' and '" + "none" + "'.");
                    Logger2.echo();
                }
            }
        }

        return i;
    }

    /**
     * Called for the classpath element and, recursively, for each nested 'all'. Only direct
     * element children are examined, and unknown tag names are ignored.
     */
    private static PatternSet[] parseClasspathEntries(Element parent, String path) {
        PatternSet[] result = null;

        List entries = new ArrayList();
        
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node tmp = children.item(i);
            if (tmp instanceof Element) {
                Element child = (Element) tmp;
                
                // These lists are read outside the try block, so anything they throw is not
                // handled by the catch below.
                String[] includes = parseIncludes(child);
                String[] excludes = parseExcludes( child);

                try {
                    if ("dir".equals(child.getTagName())) {
                        String name = PropertyResolver.resolvePlaceholders(XmlUtil.getAttributeOrText(child, "name"));
                        DirectoryEntry entry = new DirectoryEntry(name, includes, excludes);
                        entries.add(entry);
                    } else if ("jar".equals(child.getTagName())) {
                        String name = PropertyResolver.resolvePlaceholders(XmlUtil.getAttributeOrText(child, "name"));
                        JarSet entry = new JarSet(name, includes, excludes);
                        entries.add(entry);
                    } else if ("dirset".equals(child.getTagName())) {
                        String dir = PropertyResolver.resolvePlaceholders(XmlUtil.getRequiredAttribute(child, "dir"));
                        DirSet set = new DirSet(dir, includes, excludes);
                        entries.add(set);
                    } else if ("jarset".equals(child.getTagName())) {
                        String dir = PropertyResolver.resolvePlaceholders(XmlUtil.getRequiredAttribute(child, "dir"));
                        JarDirectorySet set = new JarDirectorySet(dir, includes, excludes);
                        entries.add(set);
                    } else if ("all".equals(child.getTagName())) { 
                        // 'all' is accepted directly under the class path but rejected inside
                        // another 'all'. The rejection is echoed like any other invalid entry.
                        if ("all".equals(parent.getTagName())) {
                            throw new IllegalArgumentException("Element 'all' is not allowed as a child");
                        }

                        // A nested 'all' with no accepted children gives null here. The
                        // AllClasspathEntry constructor then throws, and that error is echoed
                        // below.
                        PatternSet[] children2 = parseClasspathEntries(child, path);
                        AllClasspathEntry all = new AllClasspathEntry(children2, includes, excludes);
                        entries.add(all);
                    }
                } catch (IllegalArgumentException iae) {
                    Logger2.echo();
                    Logger2.echo("JRebel: Error! Invalid '" + child.getTagName() + "' defined in class path of " + "rebel.xml" + " (" + path + "): " + iae.getMessage());
                    Logger2.echo();                
                }
            }

            // The result is refreshed after each child, so after the loop it holds every accepted
            // entry in document order, or null when none was accepted.
            if (!entries.isEmpty()) {
                result = (PatternSet[]) entries.toArray(new PatternSet[entries.size()]);
            }
        }

        return result;
    }
    
    /**
     * A web element must be present. Each link that yields at least one entry becomes a WebLink,
     * and links with none are dropped.
     */
    private static WebLink[] parseWeb(Element rootNode, String path) {
        WebLink[] result = null;

        NodeList wars = rootNode.getElementsByTagName("web");
        
        Element war = (Element) wars.item(0);
        if (war != null) {
            NodeList list = rootNode.getElementsByTagName("link");
            
            List entries = new ArrayList();
            
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                WebLink link = parseWebLink(e, path);
                if (link != null) {
                    entries.add(link);
                }
            }
            
            if (!entries.isEmpty()) {
                result = (WebLink[]) entries.toArray(new WebLink[entries.size()]);
            }
        }

        return result;
    }
    
    /**
     * target is null when the attribute is missing. A link without any valid dir or jar child
     * returns null.
     */
    private static WebLink parseWebLink(Element element, String path) {
        String target = XmlUtil.getAttribute(element, "target");
        PatternSet[] entries = parseWebLinkEntries(element, path);
        if (entries == null) {
            return null;
        }
        return new WebLink(target, entries);
    }
    
    /**
     * Accepts only dir and jar children. Any other element is skipped without a message.
     */
    private static PatternSet[] parseWebLinkEntries(Element parent, String path) {
        PatternSet[] result = null;

        List entries = new ArrayList();
        
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node tmp = children.item(i);
            if (tmp instanceof Element) {
                Element child = (Element) tmp;
                
                String[] includes = parseIncludes(child);
                String[] excludes = parseExcludes(child);

                try {
                    if ("dir".equals(child.getTagName())) {
                        String name = PropertyResolver.resolvePlaceholders(XmlUtil.getAttributeOrText(child, "name"));
                        DirectoryEntry entry = new DirectoryEntry(name, includes, excludes);
                        entries.add(entry);
                    } else if ("jar".equals(child.getTagName())) {
                        String name = PropertyResolver.resolvePlaceholders(XmlUtil.getAttributeOrText(child, "name"));
                        JarSet entry = new JarSet(name, includes, excludes);
                        entries.add(entry);
                    }
                } catch (IllegalArgumentException iae) {
                    Logger2.echo();
                    Logger2.echo("JRebel: Error! Invalid '" + child.getTagName() + "' defined in web link of " + "rebel.xml" + " (" + path + "): " + iae.getMessage());
                    Logger2.echo();                
                }
            }

            if (!entries.isEmpty()) {
                result = (PatternSet[]) entries.toArray(new PatternSet[entries.size()]);
            }
        }

        return result;
    }
    
    private static String[] parseIncludes(Element child) {
        
        String[] includes = null;
     
        Collection included = new LinkedHashSet();
        
        //Added through 'includes' attribute
        String pattern = XmlUtil.getAttribute(child, "includes");
        if (pattern != null) {
            // StringTokenizer skips empty tokens, so "a,,b" yields two patterns. Each pattern is
            // trimmed.
            StringTokenizer tok = new StringTokenizer(pattern, ",");
            while(tok.hasMoreTokens()) {
                included.add(tok.nextToken().trim());
            }
        }
        
        //Added through 'include' child nodes
        NodeList patterns = child.getElementsByTagName("include");
        for (int i = 0; i < patterns.getLength(); i++) {
            Element tmp = (Element) patterns.item(i);
            // getElementsByTagName also returns deeper include elements, such as those of a nested
            // entry's children. This check keeps only direct children.
            if (tmp.getParentNode() != child) {
                continue;
            }
            included.add(XmlUtil.getRequiredAttribute(tmp, "name"));
        }
        
        if (!included.isEmpty()) {
            includes = (String[]) included.toArray(new String[included.size()]);
        }        
        return includes;
    }
    
    /**
     * Mirrors parseIncludes for the 'excludes' attribute and direct 'exclude' children, with the
     * same order, deduplication and null-when-empty rule.
     */
    private static String[] parseExcludes(Element child) {
        
        String[] excluded = null;
        
        Collection excludes = new LinkedHashSet();
        
        //Added through 'excludes' attribute
        String pattern = XmlUtil.getAttribute(child, "excludes");
        if (pattern != null) {
            StringTokenizer tok = new StringTokenizer(pattern, ",");
            while(tok.hasMoreTokens()) {
                excludes.add(tok.nextToken().trim());
            }
        }
        
        //Added through 'exclude' child nodes
        NodeList patterns = child.getElementsByTagName("exclude");
        for (int i = 0; i < patterns.getLength(); i++) {
            Element tmp = (Element) patterns.item(i);
            // Excludes deeper elements, so a nested entry's exclude patterns stay with that entry.
            if (tmp.getParentNode() != child) {
                continue;
            }
            excludes.add(XmlUtil.getRequiredAttribute(tmp, "name"));
        }
        
        if (!excludes.isEmpty()) {
            excluded = (String[]) excludes.toArray(new String[excludes.size()]);
        }     
        
        return excluded;
    }

}
