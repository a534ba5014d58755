/*
 * Reads a remote configuration XML from a URL into an immutable id, an optional hex-decoded public
 * key and the SHA-1 hash of the file bytes. parseConfig caches results by that hash, so identical
 * contents from any URL are parsed once. Contents that failed to parse are cached as the EMPTY
 * marker. Every later read of those contents then yields null without logging the error again.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.codec.DecoderException;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Hex;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.URLResource;

public class RemoteConfig {

    private static final Logger log = LoggerFactory.getLogger("Remoting");

    /**
     * Keyed by the SHA-1 hex of the raw file bytes, not by URL. Entries are never removed.
     */
    private static final Map<String, RemoteConfig> cache = Collections.synchronizedMap(new HashMap<String, RemoteConfig>());

    /**
     * Marks contents that failed to parse. It is compared by identity, since equals is not
     * overridden here.
     */
    private static final RemoteConfig EMPTY = new RemoteConfig(null, null, null, false);

    public static final String REMOTE_XML_NAME = "rebel-remote.xml";

    public static final String REMOTE_XML_WEB_PATH = "/WEB-INF/classes/" + REMOTE_XML_NAME;

    private final String id;

    private final byte[] publicKey;

    private final String hash;

    /**
     * True when the parsed resource was a URLResource.
     */
    private boolean fromUrlResource;

    private RemoteConfig(String id, String pubKey, String hash, boolean fromUrlResource) {
        this.id = id;
        this.hash = hash;
        this.fromUrlResource = fromUrlResource;
        // A malformed hex key throws a RuntimeException. When this runs from parseConfig, that
        // exception lands in its catch, and the contents are cached as EMPTY.
        if (pubKey != null) {
            try {
                publicKey = Hex.decodeHex(pubKey.toCharArray());
            } catch (DecoderException e) {
                throw new RuntimeException(e);
            }
        } else {
            publicKey = null;
        }
    }

    public String getId() {
        return id;
    }

    public String getHash() {
        return hash;
    }

    public byte[] getPublicKey() {
        if (publicKey == null) {
            return null;
        }
        // Callers get a copy, so they cannot change the stored key bytes.
        return publicKey.clone(); // defensive copy
    }

    public boolean isFromUrlResource() {
        return fromUrlResource;
    }

    public static RemoteConfig loadFromUrl(URL url) {
        log.info("Using rebel-remote.xml from " + url);
        Resource resource = ResourceUtil.asResource(url);
        // When the URL cannot be turned into a resource, the method returns null without touching
        // the cache.
        if (resource == null) {
            return null;
        }
        return parseConfig(url, resource);
    }

    private static RemoteConfig parseConfig(URL url, Resource resource) {
        byte[] bytes = resource.getBytes();
        String shaHex = HexDigestUtil.sha1Hex(bytes);
        log.trace("rebel-remote.xml with shaHex {} at {}", shaHex, url);

        RemoteConfig spec = cache.get(shaHex);
        if (EMPTY.equals(spec)) {
            spec = null;
        } else if (spec == null) {
            // With trace on, this logs the hash instead of the URL, because the trace line above
            // already pairs the two.
            log.info("rebel-remote.xml contents for {}: {}", log.isTraceEnabled() ? shaHex : url, new String(bytes));
            try {
                XmlElement root = XmlUtils.parse(new ByteArrayInputStream(bytes));
                XmlElement idElement = XmlUtils.findChild(root, "id");
                // The id element is required. The publicKey element is optional, and the key stays
                // null when it is absent.
                if (idElement == null) {
                    throw new IOException("required element 'id' not found");
                }
                String id = XmlUtils.getText(idElement);
                String publicKey = null;
                XmlElement pub = XmlUtils.findChild(root, "publicKey");
                if (pub != null) {
                    publicKey = XmlUtils.getText(pub);
                }
                // The hash stored in the config is the cache key itself.
                spec = new RemoteConfig(id, publicKey, shaHex, resource instanceof URLResource);
                cache.put(shaHex, spec);
            } catch (Exception e) {
                log.errorEcho("Error! Failed to read rebel-remote.xml:", e);
                cache.put(shaHex, EMPTY);
            }
        }
        return spec;
    }

}
