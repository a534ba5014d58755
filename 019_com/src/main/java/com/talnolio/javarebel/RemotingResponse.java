/*
 * Builds a handler's reply: headers go into a map, and body bytes written to the stream from
 * getOutputStream are gzip-compressed into memory. finish closes the gzip stream and returns the
 * compressed bytes, or null if no stream was ever requested, so it belongs after all writing and
 * is called once.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RemotingResponse {
    private final Map headers = new HashMap();
    private ByteArrayOutputStream buffer;
    private GZIPOutputStream gzipOut;

    public RemotingResponse() {
    }

    public RemotingResponse(String result) {
        this.headers.put("x-rebel-response", result);
    }

    public void setHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public OutputStream getOutputStream() throws IOException {
        // Created lazily, so a reply made only of headers has no body.
        if(this.buffer == null) {
            this.buffer = new ByteArrayOutputStream();
            this.gzipOut = new GZIPOutputStream(this.buffer);
        }

        return this.gzipOut;
    }

    public Map getHeaderMap() {
        return this.headers;
    }

    public byte[] finish() throws IOException {
        if(this.buffer != null) {
            this.gzipOut.close();
            return this.buffer.toByteArray();
        } else {
            return null;
        }
    }
}
