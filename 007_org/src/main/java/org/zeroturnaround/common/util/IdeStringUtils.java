/*
 * Static text helpers for shortening strings and file paths for display, wrapping text, and
 * running regex-based checks and extraction on text that may be HTML, JSON or a Grails-style key =
 * value build file. The HTML and JSON patterns do not use DOTALL, so a match must lie on one line.
 * The HTML extractors decode entities only when an entity-like sequence is present. When nothing
 * matches, the extractors fall back to a caller default, to null or to the original text.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.text.WordUtils;

/**
 * A collection of utility methods for dealing with Strings.
 */
public abstract class IdeStringUtils {

    /**
     * Matches the common opening tags br, p, a and title, case-insensitively, with or without
     * attributes.
     */
    private static final Pattern PATTERN_OFTEN_HTML_ELEMENTS = Pattern.compile("\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>", Pattern.CASE_INSENSITIVE);
    /**
     * Requires the whole text to start with an html tag and end with its closing tag; without
     * DOTALL, a line break between them stops the match.
     */
    private static final Pattern PATTERN_WELL_FORMED_HTML = Pattern.compile("^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * An ampersand, then non-whitespace, then a semicolon: &amp; matches, but a & b; does not.
     */
    private static final Pattern PATTERN_HTML_ESCAPED_CHARS = Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_HTML_TITLE = Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_HTML_BODY = Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>", Pattern.CASE_INSENSITIVE);

    public static final String GROOVY_PROJECT_CLASS_DIR = "grails.project.class.dir";
    public static final String GROOVY_PROJECT_TEST_CLASS_DIR = "grails.project.test.class.dir";
    public static final String GROOVY_PROJECT_TARGET_WORK_DIR = "grails.project.work.dir";

    private IdeStringUtils() {
    }
    
    /**
     * Returns given string, but trimmes it to the given length with an
     * ellipsis inserted.
     * 
     * @param text the text
     * @param maxLength how many characters to retain
     */
    public static String ellipsify(String text, int maxLength) {
        // The result can be three characters longer than maxLength: a 50-character text with
        // maxLength 40 yields 43 characters.
        return (text.length() <= maxLength) ? text : (text.substring(0, maxLength) + "...");
    }

    /**
     * Returns given string, but trimmes it to 40 characters with an ellipsis
     * inserted.
     * 
     * @param text the text
     */
    public static String ellipsify(String text) {
        return ellipsify(text, 40);
    }

    
    /**
     * Wraps each line of the text (lines are separated by lineBreak) at word boundaries so that no
     * line is longer than width characters; the inserted breaks are lineBreak too.
     */
    public static String getWrappedText(String text, String lineBreak, int width) {
        // The -1 limit keeps trailing empty segments, so a text ending in lineBreak still ends in
        // lineBreak after rejoining.
        String[] lines = text.split(Pattern.quote(lineBreak), -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append(lineBreak);
            }
            // With wrapLongWords set to false, a single word longer than width stays whole, so
            // such a line can exceed width.
            sb.append(WordUtils.wrap(lines[i], width, lineBreak, false));
        }
        return sb.toString();
    }

    public static String extractHtmlTitleContent(String text, String defaultTitle) {
        return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
    }

    public static String extractHtmlBodyContent(String text, String defaultValue) {
        return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
    }
    
    /**
     * The greedy group runs to the last closing tag on the line; defaultValue is returned
     * untouched when no tag matches.
     */
    private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
        String result = defaultValue;
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            result = matcher.group(1);
            result = hasHtmlEscapedChars(result) ? StringEscapeUtils.unescapeHtml4(result) : result;
        }
        return result;
    }
    
    public static boolean hasHtmlEscapedChars(String text) {
        return PATTERN_HTML_ESCAPED_CHARS.matcher(text).find();
    }
    
    public static boolean isWellFormedHtml(@NotNull String text) {
        return PATTERN_WELL_FORMED_HTML.matcher(text).find();
    }

    /**
     * True when any of the three patterns finds a match, so a lone entity such as &amp; already
     * counts as HTML.
     */
    public static boolean hasHtmlElements(@NotNull String text) {
        return PATTERN_WELL_FORMED_HTML.matcher(text).find()
                || PATTERN_HTML_ESCAPED_CHARS.matcher(text).find()
                || PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
    }

    public static String replaceWithHtmlLineBreaks(String html) {
        // CRLF must be replaced first; otherwise it would become two br tags.
        return html.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
    }

    public static String extractSingleStringGroovyParameterValue(String buildConfigFile, String groovyParameterName) {
        // The name is quoted with \Q...\E, and MULTILINE anchors the match to each line. The group
        // is the rest of the line after '=', quotes included; for example,
        // grails.project.class.dir = "target/classes" gives "target/classes". Returns null when no
        // line matches.
        Matcher matcher = Pattern.compile("^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(buildConfigFile);
        String result = null;
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }
    
    public static String extractSingleStringGroovyParameterValue(File buildConfigFile, String groovyParameterName) throws IOException {
        return extractSingleStringGroovyParameterValue(FileUtils.readFileToString(buildConfigFile), groovyParameterName);
    }

    public static String unquoteString(String str) {
        // The length check keeps a lone quote character unchanged; null is returned as null.
        if (str != null && str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    @NotNull
    public static String extractJSONFieldIfDetected(@NotNull String fieldName, @NotNull String text) {
        // fieldName goes into the pattern unquoted. The value is either the content of a following
        // {...} object up to the first unescaped closing brace, or a quoted string up to the first
        // unescaped quote; the negative lookbehinds skip backslash-escaped ones.
        String regex = String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*(?:\\{(.*?)(?<!\\\\)\\}|\\\"(.*?)(?<!\\\\)\\\").*\\}.*$", fieldName);
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String group1 = matcher.group(1);
            String group2 = matcher.group(2);
            // Only one group is set per match; for example, for {"message":"a\"b"} group 2 is
            // a\"b, which unescapes to a"b.
            return StringEscapeUtils.unescapeJson((group1 == null) ? group2 : group1);
        }
        // Text with no detectable field is returned unchanged.
        return text;
    }
    
    public static String shortenFilePath(@NotNull File file, int maxLength) {
        return shortenFilePath(file.getAbsolutePath(), File.separator, maxLength);
    }
    
    /**
     * Keeps the file name and as much of the parent path as fits. For example,
     * /home/user/projects/app/src/Main.java with maxLength 20 gives /home/u, then .../, then
     * Main.java, 20 characters in all. A file name that leaves no room for the spacer is returned
     * alone, even if it is longer than the limit. A path without a separator, or within the limit,
     * is returned unchanged.
     */
    static String shortenFilePath(String filePath, String separator, int maxLenght) {
        int lastSlash = filePath.lastIndexOf(separator);
        String parentPath = lastSlash < 0 ? null : filePath.substring(0, lastSlash);
        String fileName = lastSlash < 0 ? filePath : filePath.substring(lastSlash + 1, filePath.length());
        if (filePath.length() > maxLenght && parentPath != null) {
            String spacer = "..." + separator;
            if (fileName.length() + spacer.length() >= maxLenght) {
                return fileName;
            }
            return parentPath.substring(0, maxLenght - fileName.length() - spacer.length()) + spacer + fileName;
        } else {
            return filePath;
        }
    }
}
