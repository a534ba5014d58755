/*
 * Fixed set of six source languages, each with a display name, a resource key and lowercase file
 * extensions. It maps file names and extensions to a language. fromFileName tries each language in
 * values() order and falls back to Java.
 */
package com.talnolio.javarebel;

public class Language {
    public static final Language KOTLIN = new Language("Kotlin", "languages.kotlin", "kt");
    public static final Language SCALA = new Language("Scala", "languages.scala", "scala");
    public static final Language JAVA = new Language("Java", "languages.java", "java");
    public static final Language GROOVY = new Language("Groovy", "languages.groovy", "groovy");
    public static final Language JRUBY = new Language("JRuby", "languages.jruby", "rb");
    public static final Language CLOJURE = new Language("Clojure", "languages.clojure", new String[]{"clj", "cljs", "cljc", "edn"});
    private final String displayName;
    private final String resourceKey;
    private final String[] extensions;

    /**
     * Single-extension form. Only Clojure uses the array form, for its four extensions.
     */
    private Language(String displayedName, String resourceKey, String extension) {
        this(displayedName, resourceKey, new String[]{extension});
    }

    private Language(String displayedName, String resourceKey, String[] extensions) {
        this.displayName = displayedName;
        this.resourceKey = resourceKey;
        this.extensions = extensions;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public String getResourceKey() {
        return this.resourceKey;
    }

    public String[] getExtensions() {
        return this.extensions;
    }

    /**
     * The argument is lowercased and compared without a dot, so "KT" matches Kotlin but ".kt" does
     * not.
     */
    public boolean matchesExtension(String extension) {
        if (extension == null) {
            return false;
        }
        String extension2 = extension.toLowerCase();
        for (String str : extensions) {
            if (str.equals(extension2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a dot plus an extension at the end of the name. So "Main.KT" lowercases to "main.kt"
     * and matches Kotlin, while "kt" alone matches nothing.
     */
    public boolean matchesFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        String fileName2 = fileName.toLowerCase();
        for (String extension : extensions) {
            if (fileName2.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new array on each call, so callers may change it without affecting the constants.
     */
    public static Language[] values() {
        return new Language[]{KOTLIN, SCALA, JAVA, GROOVY, JRUBY, CLOJURE};
    }

    /**
     * A null or unmatched name, such as "build.xml", gives JAVA.
     */
    public static Language fromFileName(String fileName) {
        for (Language language : values()) {
            if (language.matchesFileName(fileName)) {
                return language;
            }
        }
        return JAVA;
    }
}
