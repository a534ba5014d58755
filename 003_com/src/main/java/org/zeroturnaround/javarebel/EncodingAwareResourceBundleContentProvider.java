/*
 * Reads a properties-format resource at a URL and returns its entries as a new HashMap. The stream
 * is opened inside a privileged block, then decoded with the configured charset, or with the
 * byte-based Properties loader when no encoding was given. The stream is closed whether or not
 * loading succeeds.
 */
package org.zeroturnaround.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A standard content provider implementation. Returns the Map with all resources loaded from the <code>URL</code>.
 * The content is read as a properties file, using the given encoding if one is set.
 */
public class EncodingAwareResourceBundleContentProvider implements ResourceBundleContentProvider {

    /**
     * Charset name handed to InputStreamReader; when null, Properties.load(InputStream) reads the
     * bytes as ISO-8859-1.
     */
    private final String encoding;

    public EncodingAwareResourceBundleContentProvider(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns null for a null URL or when openStream yields null. An IOException from opening the
     * stream reaches the caller unwrapped.
     */
    public Map getResourceBundelContent(final URL bundleUrl) throws IOException {
        if(bundleUrl == null) return null;
        try{
            // Opening in doPrivileged makes the permission check use this class's protection
            // domain rather than those of its callers on the stack.
            InputStream is = (InputStream)
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                                              public Object run() throws IOException {
                                                  return bundleUrl.openStream();
                                              }
                                          });
            if (is != null) {
                InputStream bundleStream = new BufferedInputStream(is);
                try {
                    Properties bundle = new Properties();
                    if(encoding != null){
                        // An unknown charset name makes the InputStreamReader constructor throw
                        // UnsupportedEncodingException, an IOException, before any line is read.
                        bundle.load(new InputStreamReader(bundleStream, encoding));
                    }else{
                        bundle.load(bundleStream);
                    }
                    return new HashMap(bundle);
                } finally {
                    // Closing the buffered stream also closes the stream from the URL beneath it
                    // and the reader wrapped around it.
                    bundleStream.close();
                }
            }
        }catch(PrivilegedActionException ex){
            // run can only throw IOException, so the wrapped checked exception is always that type
            // and the cast holds.
            throw (IOException) ex.getException();
        }
        return null;
    }

}
