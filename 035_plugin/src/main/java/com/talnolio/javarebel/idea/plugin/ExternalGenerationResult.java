/*
 * Holds the outcome of asking an external build to produce rebel XML: a status code chosen by one
 * of four factory methods, plus optional XML content and a path that callers set afterwards. Code
 * then lets callers tell whether the build was detected at all and whether it succeeded.
 */
package com.talnolio.javarebel.idea.plugin;

import java.nio.file.Path;

public class ExternalGenerationResult {

    private final Code code;
    /**
     * Content and path stay null until a setter is called, since no factory fills them.
     */
    private String rebelXmlContent;
    private Path rebelXmlPath;

    private ExternalGenerationResult(Code code) {
        this.code = code;
    }

    public static ExternalGenerationResult ok() {
        return new ExternalGenerationResult(Code.OK);
    }

    public static ExternalGenerationResult unsupported() {
        return new ExternalGenerationResult(Code.UNSUPPORTED);
    }

    /**
     * Maps to MISSING_PLUGIN, not a code named after the method.
     */
    public static ExternalGenerationResult buildNotConfigured() {
        return new ExternalGenerationResult(Code.MISSING_PLUGIN);
    }

    public static ExternalGenerationResult failed() {
        return new ExternalGenerationResult(Code.FAILED);
    }

    public Code getCode() {
        return code;
    }

    public String getRebelXmlContent() {
        return rebelXmlContent;
    }

    public Path getRebelXmlPath() {
        return rebelXmlPath;
    }

    public void setRebelXmlContent(String rebelXmlContent) {
        this.rebelXmlContent = rebelXmlContent;
    }

    public void setRebelXmlPath(Path rebelXmlPath) {
        this.rebelXmlPath = rebelXmlPath;
    }

    public enum Code {
        OK,
        UNSUPPORTED,
        MISSING_PLUGIN,
        FAILED;

        /**
         * True for every code except UNSUPPORTED, so MISSING_PLUGIN and FAILED count as detected
         * even though only OK passes isOk().
         */
        public boolean detected() {
            return this != UNSUPPORTED;
        }

        public boolean isOk() {
            return this == OK;
        }
    }

    @Override
    public String toString() {
        return "ExternalGenerationResult{" +
                "code=" + code +
                ", rebelXmlContent='" + rebelXmlContent + '\'' +
                ", rebelXmlPath=" + rebelXmlPath +
                '}';
    }
}
