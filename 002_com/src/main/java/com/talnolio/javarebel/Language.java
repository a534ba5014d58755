/*
 * Fixed set of supported JVM languages, each with a display name, a resource key and file-name
 * suffixes; forFileName tries them in all() order and returns the first one whose suffix matches.
 */
package com.talnolio.javarebel;

public final class Language
{
  public static final Language JAVA = new Language("Java", "languages.java", ".java");
  
  public static final Language KOTLIN = new Language("Kotlin", "languages.kotlin", ".kt");
  
  public static final Language SCALA = new Language("Scala", "languages.scala", ".scala");
  
  public static final Language GROOVY = new Language("Groovy", "languages.groovy", ".groovy");
  
  public static final Language JRUBY = new Language("JRuby", "languages.jruby", ".rb");
  
  /**
   * Clojure is the only language with several suffixes, so any of its four endings selects it.
   */
  public static final Language CLOJURE = new Language("Clojure", "languages.clojure", new String[] { ".clj", ".cljs", ".cljc", ".edn" });
  






  private final String displayName;
  





  private final String resourceKey;
  





  private final String[] extensions;
  





  private Language(String displayName, String resourceKey, String extension)
  {
    this(displayName, resourceKey, new String[] { extension });
  }
  
  private Language(String displayName, String resourceKey, String[] extensions) {
    this.displayName = displayName;
    this.resourceKey = resourceKey;
    this.extensions = extensions;
  }
  




  public String getDisplayName()
  {
    return displayName;
  }
  
  @Override
  public String toString()
  {
    return getDisplayName();
  }
  






  public String getResourceKey()
  {
    return resourceKey;
  }
  




  public boolean matchesFileName(String fileName)
  {
    if (fileName == null) {
      return false;
    }
    // Lowercasing makes the check case-insensitive, which works because every suffix is stored in
    // lowercase; e.g. "Main.KT" becomes "main.kt" and matches ".kt".
    fileName = fileName.toLowerCase();
    String[] suffixes = extensions;int i = suffixes.length; for (int j = 0; j < i; j++) { String ext = suffixes[j];
      if (fileName.endsWith(ext)) {
        return true;
      }
    }
    return false;
  }
  




  public static Language[] all()
  {
    // Array order decides which language wins if suffixes ever overlap, since forFileName returns
    // the first match.
    return new Language[] { JAVA, KOTLIN, SCALA, GROOVY, JRUBY, CLOJURE };
  }
  






  public static Language forFileName(String fileName)
  {
    Language[] languages = all();int i = languages.length; for (int j = 0; j < i; j++) { Language language = languages[j];
      if (language.matchesFileName(fileName)) {
        return language;
      }
    }
    
    // A null name or one with no known suffix, e.g. "pom.xml", yields JAVA, never null.
    return JAVA;
  }
}
