/*
 * Parses rebel.xml bytes into a wrapped ResourceConf and remembers the result by byte content, so
 * identical contents are parsed only once. The public parse overloads run under the class lock,
 * look up a ContentKey built from the bytes, and on a miss go through parseContents, parseStream
 * and fromParsedXml. Any failure along that chain yields null. fromConfig wraps an already built
 * ResourceConf without touching the content cache.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Parsed rebel.xml configuration, cached by file contents.
 * 
 *
 */
public class RebelXmlConfig {

    private static final RebelLogger LOG = RebelLogger.getInstance("Core");

    public static final String REBEL_XML_NAME = "rebel.xml";
    public static final String WEB_INF_CLASSES_DIR = "WEB-INF/classes/";
    public static final String REBEL_XML_PATH = WEB_INF_CLASSES_DIR + REBEL_XML_NAME;

    /**
     * Read and written only inside the static synchronized parse overloads, so the class lock
     * guards it; fromConfig does not use it.
     */
    private static Map<ContentKey, RebelXmlConfig>  configsByContent = new HashMap<ContentKey, RebelXmlConfig>();
    
    private final ResourceConf config;
    
    private RebelXmlConfig(ResourceConf config) {
        this.config = config;
    }
    
    public ResourceConf getConfig() {
        return this.config;
    }
    
    @Override
    public String toString() {
        return new StringBuffer(REBEL_XML_NAME).append("[").append(this.config).append("]").toString(); 
    }
    
    public static synchronized RebelXmlConfig parse(byte[] bs) {
        // "unknown" stands in as the location label handed on to ResourceConf.fromXml.
        return parse(bs, "unknown");
    }
    
    /**
     * Wraps an already built configuration.
     */
    public static RebelXmlConfig fromConfig(ResourceConf conf) { return new RebelXmlConfig(conf); }
    
    public static synchronized RebelXmlConfig parse(byte[] bs, String urlRepresentation) {
        // Null input returns null before any key is built. Null results (empty bytes, XML errors,
        // or a tree that fromXml rejects) are never stored, so the same bytes are parsed again on
        // the next call.
        if (bs == null) {
            return null;
        }
        ContentKey contentKey = new ContentKey(bs);
        RebelXmlConfig rebelXml = configsByContent.get(contentKey);
        if (rebelXml == null) {
            rebelXml = parseContents(bs, urlRepresentation);
            if (rebelXml != null) {
              configsByContent.put(contentKey, rebelXml);
            }
        }
        return rebelXml;
    }
    
    private static RebelXmlConfig parseContents(byte[] bs, String urlRepresentation) {
        // Logging and recording happen before the empty check, so even an empty file shows up in
        // the log.
        if (LOG.isInfoEnabled()) {
            LOG.info(REBEL_XML_NAME+" contents: "+new String(bs));
        }
    
        ReportLog.record("Config: " + RebelXmlConfig.REBEL_XML_NAME);
        // Zero bytes count as no configuration rather than as a parse error.
        if (bs.length == 0) {
            return null;
        }
        return parseStream(new ByteArrayInputStream(bs), urlRepresentation);
    }

    private static RebelXmlConfig parseStream(InputStream is, String urlRepresentation) {
        try {
            XmlElement root = XmlParser.parse(is);
            ReportLog.record("Config: " + RebelXmlConfig.REBEL_XML_NAME);
            return fromParsedXml(root, urlRepresentation);
        } catch (Exception e) {
            if (e instanceof XmlParseException) {
                ConsoleLog.error("Error! Failed to read rebel.xml: "+e.getMessage());
                LOG.error("Failed to read rebel.xml", e);
            } else {
                ConsoleLog.error("Error! Failed to read rebel.xml:");
                LOG.errorEcho("Failed to read rebel.xml", e);
            }
            return null;
        }
    }
    
    private static RebelXmlConfig fromParsedXml(XmlElement root, String urlRepresentation) {
        ResourceConf config = ResourceConf.fromXml(root, urlRepresentation);
        // fromXml may reject the parsed tree, in which case no wrapper is built and the caller
        // gets null.
        if (config == null) return null;
        
        return new RebelXmlConfig(config);
    }
    
}
