/*
 * Builds the text of a rebel.xml configuration from an in-memory model. Callers create a RebelXml
 * for a product, may set a module id, and add classpath directories and web links; each link holds
 * directories, and each Dir holds include and exclude patterns. build walks the model once and
 * writes each element on its own line, indented one tab per nesting level, and escapes every id,
 * target, directory and pattern name for XML 1.0. Sections without directories are left out. build
 * changes no state, so the model can grow and be built again.
 */
package org.zeroturnaround.jrebel.client.xmlgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * The Object model used for generating JRebel configuration XML (rebel.xml).
 */
public class RebelXml {

  private static final String XML_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  /**
   * Filled with the product's generatedBy value, which is not escaped; only the four fixed Product
   * values reach it.
   */
  private static final String APPLICATION_BEGIN_TAG_FORMAT = "<application generated-by=\"%s\" xmlns:xsi=\"http://www" +
      ".w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.zeroturnaround" +
      ".com\" xsi:schemaLocation=\"http://www.talnolio.com " +
      "http://update.talnolio.com/jrebel/rebel-2_1.xsd\">";

  private static final String APPLICATION_END_TAG = "</application>";

  private final Product product;
  /**
   * Never reassigned, so both section objects always exist; build leaves a section out only when
   * it holds no directories.
   */
  private ClassPath classPath = new ClassPath();
  private Web web = new Web();
  private String moduleID;

  public RebelXml(@NotNull Product product) {
    this.product = product;
  }

  /** The module's id, written as the application's id element; null writes none. */
  public void setModuleID(@Nullable String moduleID) {
    this.moduleID = moduleID;
  }

  public void addToClassPath(@NotNull Dir dir) {
    classPath.add(dir);
  }

  public void addToWeb(@NotNull Link link) {
    web.add(link);
  }

  /**
   * Creates a new link on each call, so two calls with the same target produce two link elements
   * with that target rather than one merged link.
   */
  public void addToWeb(@NotNull String linkTarget, @NotNull Dir dir) {
    Link link = new Link(linkTarget);
    link.add(dir);
    web.add(link);
  }

  public String build() {
    StringBuilder sb = new StringBuilder();
    append(sb, 0, XML_TAG);
    append(sb, 0, String
        .format(APPLICATION_BEGIN_TAG_FORMAT, product.generatedBy));
    if (moduleID != null) {
      append(sb, 1, "<id>" + StringEscapeUtils.escapeXml10(moduleID) + "</id>");
    }
    // Written even when there is no id, leaving a blank line after the application tag; each
    // written section likewise ends with a blank line.
    sb.append('\n');

    if (!classPath.isEmpty()) {
      append(sb, 1, ClassPath.BEGIN_TAG);
      appendDirs(sb, 2, classPath.getDirs());
      append(sb, 1, ClassPath.END_TAG);
      sb.append('\n');
    }

    // Web.isEmpty counts only links that have directories. Once any link has one, the loop writes
    // every link, so a link without directories appears as an empty link element.
    if (!web.isEmpty()) {
      append(sb, 1, Web.BEGIN_TAG);
      // Links come sorted by target, while classpath directories keep their insertion order.
      for (Link link : web.getLinks()) {
        append(sb, 2, String.format(Link.BEGIN_TAG_FORMAT, StringEscapeUtils.escapeXml10(link.target)));
        appendDirs(sb, 3, link.getDirs());
        append(sb, 2, Link.END_TAG);
      }
      append(sb, 1, Web.END_TAG);
      sb.append('\n');
    }
    append(sb, 0, APPLICATION_END_TAG);

    return sb.toString();
  }

  /**
   * Writes each dir's includes before its excludes, one level deeper than the dir tag, with each
   * list in the order it was added.
   */
  private void appendDirs(StringBuilder sb, int intentationOffset, List<Dir> dirList) {
    for (Dir dir : dirList) {
      append(sb, intentationOffset, String.format(Dir.BEGIN_TAG_FORMAT, StringEscapeUtils.escapeXml10(dir.name)));

      for (Include include : dir.getIncludes()) {
        append(sb, intentationOffset + 1, String.format(Include.TAG_FORMAT, StringEscapeUtils.escapeXml10(include.name)));
      }

      for (Exclude exclude : dir.getExcludes()) {
        append(sb, intentationOffset + 1, String.format(Exclude.TAG_FORMAT, StringEscapeUtils.escapeXml10(exclude.name)));
      }

      append(sb, intentationOffset, Dir.END_TAG);
    }
  }

  private void append(StringBuilder sb, int tabCount, String string) {
    // Every line ends with a newline, including the closing application tag, so the output ends
    // with one.
    sb.append(StringUtils.repeat('\t', tabCount)).append(string).append('\n');
  }

  public static class Dir {

    private static final String BEGIN_TAG_FORMAT = "<dir name=\"%s\">";
    private static final String END_TAG = "</dir>";
    private final String name;
    private final List<Include> includes;
    private final List<Exclude> excludes;

    public Dir(@NotNull String name) {
      this.includes = new ArrayList<Include>();
      this.excludes = new ArrayList<Exclude>();
      this.name = name;
    }

    /**
     * A null include or exclude is skipped, so new Dir(p, null, null) has the same content as new
     * Dir(p).
     */
    public Dir(@NotNull String path, @Nullable String include, @Nullable String exclude) {
      this(path);
      if (include != null) {
        add(new Include(include));
      }
      if (exclude != null) {
        add(new Exclude(exclude));
      }
    }

    public final void add(@NotNull Include include) {
      this.includes.add(include);
    }

    public final void add(@NotNull Exclude exclude) {
      this.excludes.add(exclude);
    }

    @NotNull
    private List<Include> getIncludes() {
      return includes;
    }

    @NotNull
    private List<Exclude> getExcludes() {
      return excludes;
    }

  }

  public static class Link extends DirContainer {

    private static final String BEGIN_TAG_FORMAT = "<link target=\"%s\">";
    private static final String END_TAG = "</link>";
    private final String target;

    public Link(@NotNull String target) {
      this.target = target;
    }
  }

  public static class Web {

    private final List<Link> links;

    private static final String BEGIN_TAG = "<web>";
    private static final String END_TAG = "</web>";

    public Web() {
      this.links = new ArrayList<Link>();
    }

    public void add(Link link) {
      this.links.add(link);
    }

    /**
     * @return Links in alphabetical order of their targets.
     */
    @NotNull
    public List<Link> getLinks() {
      // Sorts a copy, so the stored order is unchanged. String.compareTo is case-sensitive, so for
      // example a target starting with Z sorts before one starting with a.
      List<Link> result = new ArrayList<Link>(links);
      Collections.sort(result, new Comparator<Link>() {
        @Override
        public int compare(Link link1, Link link2) {
          return link1.target.compareTo(link2.target);
        }
      });
      return result;
    }

    /**
     * True when there are no links, or when no link has any directory.
     */
    private boolean isEmpty() {
      if (links.isEmpty()) {
        return true;
      } else {
        for (Link link : links) {
          if (!link.isEmpty()) {
            return false;
          }
        }
        return true;
      }
    }

  }

  public static class ClassPath extends DirContainer {

    private static final String BEGIN_TAG = "<classpath>";

    private static final String END_TAG = "</classpath>";

  }

  /**
   * Shared by Link and ClassPath; getDirs returns the live list rather than a copy, and isEmpty is
   * true exactly when that list is empty.
   */
  private static abstract class DirContainer {

    private final List<Dir> dirs;

    public DirContainer() {
      this.dirs = new ArrayList<Dir>();
    }

    public void add(@NotNull Dir dir) {
      this.dirs.add(dir);
    }

    @NotNull
    List<Dir> getDirs() {
      return dirs;
    }

    boolean isEmpty() {
      return getDirs().isEmpty();
    }

  }

  public enum Product {
    ECLIPSE("eclipse"),
    INTELLIJ("intellij"),
    NETBEANS("netbeans"),
    JDEVELOPER("jdeveloper");
    /**
     * Written unescaped into the generated-by attribute of the application tag.
     */
    private final String generatedBy;

    Product(String generatedBy) {
      this.generatedBy = generatedBy;
    }
  }

  public static class Exclude {

    private static final String TAG_FORMAT = "<exclude name=\"%s\"/>";
    private final String name;

    public Exclude(@NotNull String name) {
      this.name = name;
    }

  }

  public static class Include {

    private static final String TAG_FORMAT = "<include name=\"%s\"/>";
    private final String name;

    public Include(@NotNull String name) {
      this.name = name;
    }

  }

}
