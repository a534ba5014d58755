/*
 * Handles one remoting POST: it identifies the caller's module, picks a handler from the headers,
 * and writes the handler's reply. The constructor chooses among three modes: plain, where the
 * module is found by x-rebel-id and must have no public key; signed, where the module is found by
 * hash and the headers stay in clear; and encrypted, where the real headers arrive encrypted in
 * x-rebel-headers. In encrypted mode one per-module key from the static key table decrypts the
 * headers and body and encrypts the response headers and body, so putKey must have been called for
 * that module first. Handlers reach the headers, module and body through the getters.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingRequest {
    private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
    private static final RemotingManager manager = RemotingManagerFactory.getInstance();
    // Encryption keys by remoting id.
    private static final Map keysById = Collections.synchronizedMap(new HashMap());
    private final HttpRequest servletRequest;
    private final HttpResponse servletResponse;
    private final RebelServletContext servletContext;
    private final RemotingApp app;
    private final HeaderMap headers;
    /**
     * True only when the headers arrived in x-rebel-headers; it decides whether openBody,
     * writeHeaders and writeBody apply the key.
     */
    private final boolean encrypted;


    /**
     * Registers or replaces the key for a remoting id; an encrypted request from that module uses
     * whichever key is stored at that moment.
     */
    public static void putKey(String id, byte[] key) {
        keysById.put(id,key);
    }

    public RemotingRequest( HttpRequest request, HttpResponse response, RebelServletContext servletContext) {
        this.servletRequest = request;
        this.servletResponse = response;
        this.servletContext = servletContext;
        HeaderMap headers = new HeaderMap(request);
        log.log("Raw headers: " + headers);
        String signature = headers.get("x-rebel-signature");
        String encryptedHeaders = headers.get("x-rebel-headers");
        // With neither x-rebel-signature nor x-rebel-headers the request is in plain mode, where
        // x-rebel-id holds the module's remoting id.
        if(signature == null && encryptedHeaders == null) {
            this.encrypted = false;
            String id = headers.get("x-rebel-id");
            this.app = manager.find(id);
            if(this.app == null) {
                throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module\'" + id + "\' was not found");
            }

            // A module that has a public key is refused in plain mode.
            if(this.app.getPublicKey() != null) {
                throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on client side.");
            }

            this.headers = headers;
        } else {
            // In signed and encrypted modes x-rebel-id holds the module's hash rather than its id,
            // hence findByHash.
            String id1 = headers.get("x-rebel-id");
            this.app = manager.findByHash(id1);
            if(this.app == null) {
                throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module\'" + id1 + "\' was not found");
            }

            if(encryptedHeaders != null) {
                this.encrypted = true;
                // The decrypted map replaces the outer headers entirely, so handlers see only the
                // headers that were inside it.
                this.headers = this.decryptHeaders(encryptedHeaders, this.getKey());
                log.log("Decrypted headers: " + this.headers);
            } else {
                // A signature without x-rebel-headers leaves the headers in clear.
                this.encrypted = false;
                this.headers = headers;
            }
        }
    }

    private byte[] getKey() {
        // Returns null when no key was registered for this module's remoting id.
        return (byte[])keysById.get(this.app.getRemotingId());
    }

    /**
     * Reverses encryptHeaders: Base64 text is decoded, decrypted with the module key and read as a
     * Java-serialized Map; any failure becomes ERR_UNKNOWN.
     */
    private HeaderMap decryptHeaders(String encryptedHeaders, byte[] key) {
        try {
            SymmetricCipher cipher = new SymmetricCipher(key);
            byte[] encrypted = Base64Codec.decodeBase64(encryptedHeaders);
            byte[] decrypted = cipher.decrypt(encrypted);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decrypted));
            Map map = (Map)in.readObject();
            return new HeaderMap(map);
        } catch (Exception e) {
            throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
        }
    }

    /**
     * Serializes the map, encrypts it and Base64-encodes it into a single header value, the
     * reverse of decryptHeaders.
     */
    private String encryptHeaders(Map map, byte[] key) {
        try {
            byte[] serialized = this.serialize(map);
            SymmetricCipher cipher = new SymmetricCipher(key);
            byte[] encrypted = cipher.encrypt(serialized);
            return new String(Base64Codec.encodeBase64(encrypted));
        } catch (Exception e) {
            throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers");
        }
    }

    private byte[] serialize(Map map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(map);
        // Closing the object stream flushes its buffered bytes before they are read out.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Failures are answered with x-rebel-response and x-rebel-responseMessage headers instead of
     * propagating; errors without a code are reported as ERR_UNKNOWN. In encrypted mode these
     * error headers are encrypted as well, since writeHeaders checks the mode.
     */
    public void handleRequest() {
        try {
            RequestHandler handler = this.createHandler();
            RemotingResponse response = handler.handle();
            this.writeHeaders(response.getHeaderMap());
            this.writeBody(response);
        } catch (RemotingException e) {
            log.errorEcho(e);
            HashMap map = new HashMap();
            map.put("x-rebel-response", e.getErrorCode());
            map.put("x-rebel-responseMessage", e.getMessage());
            this.writeHeaders(map);
        } catch (Throwable e) {
            log.errorEcho(e);
            HashMap map = new HashMap();
            map.put("x-rebel-response", "ERR_UNKNOWN");
            map.put("x-rebel-responseMessage", e.getMessage());
            this.writeHeaders(map);
        }

    }

    private void writeHeaders(Map map) {
        log.log("Writing response headers: " + map);
        // Encrypted mode sends the whole map as one x-rebel-headers value; otherwise each entry
        // becomes its own header, and keys and values must be Strings.
        if(this.encrypted) {
            log.log("Setting header x-rebel-headers");
            this.servletResponse.setHeader("x-rebel-headers", this.encryptHeaders(map, this.getKey()));
        } else {
            Iterator it = map.entrySet().iterator();

            while(it.hasNext()) {
                Entry header = (Entry)it.next();
                String key = (String)header.getKey();
                String val = (String)header.getValue();
                log.log("Setting header " + key + " = " + val);
                this.servletResponse.setHeader(key, val);
            }
        }

    }

    private void writeBody(RemotingResponse response) {
        log.trace("Writing response body");

        try {
            byte[] body = response.finish();
            // null means the handler never opened a body stream; the output is flushed with
            // nothing written.
            if(body == null) {
                log.trace("No content");
                this.servletResponse.getOutputStream().flush();
                return;
            }

            log.log("Writing response body. Length: " + body.length);
            ResponseStream out = this.servletResponse.getOutputStream();
            if(this.encrypted) {
                log.log("Encrypting response body");
                // The gzip bytes are encrypted as a whole, so decryption has to come before
                // decompression.
                body = (new SymmetricCipher(this.getKey())).encrypt(body);
            }

            out.write(body);
            out.flush();
        } catch (IOException e) {
            throw new RemotingException("ERR_UNKNOWN", "Failed to write response body");
        }
    }

    /**
     * Headers are checked in a fixed order: x-rebel-path wins over x-rebel-signature, which wins
     * over x-rebel-transaction. For a transaction only begin, commit and rollback are accepted;
     * any other value, or no matching header, ends in ERR_UNKNOWN_COMMAND.
     */
    private RequestHandler createHandler() {
        if(this.headers.hasHeader("x-rebel-path")) {
            return new PathRequestHandler(this);
        } else if(this.headers.hasHeader("x-rebel-signature")) {
            return new SignatureRequestHandler(this);
        } else if(this.headers.hasHeader("x-rebel-transaction")) {
            String command = this.headers.get("x-rebel-transaction");
            if(command.equals("begin")) {
                return new BeginTransactionHandler(this);
            }

            if(command.equals("commit")) {
                return new CommitTransactionHandler(this);
            }

            if(command.equals("rollback")) {
                return new RollbackTransactionHandler(this);
            }
        }

        throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command, please make sure both JRebel is up to date");
    }

    public HeaderMap getHeaders() {
        return this.headers;
    }

    public RemotingApp getApp() {
        return this.app;
    }

    /**
     * The body must be gzip data; in encrypted mode it is first read fully into memory and
     * decrypted, because the cipher works on a whole byte array.
     */
    public InputStream openBody() {
        try {
            InputStream stream = this.servletRequest.getInputStream();
            if(this.encrypted) {
                stream = this.decrypt(stream, (byte[])keysById.get(this.app.getRemotingId()));
            }

            return new GZIPInputStream(stream);
        } catch (IOException e) {
            throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
        }
    }

    private InputStream decrypt(InputStream in, byte[] key) {
        SymmetricCipher cipher = new SymmetricCipher(key);
        byte[] encrypted = IoUtil.getBytesAndClose(in);
        return new ByteArrayInputStream(cipher.decrypt(encrypted));
    }

    public RebelServletContext getServletContext() {
        return this.servletContext;
    }
}
