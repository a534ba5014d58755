/*
 * Wraps one remoting request/response pair in a password-based encrypted channel. The constructor
 * reads the salt, the MAC and the hex-encoded encrypted header blob from plain headers. It derives
 * a MAC key and a cipher key from the password and salt, and rejects the request unless the MAC
 * over the encrypted headers and body matches. It then decrypts the headers and body. The object
 * serves as its own request and response facade: reads see the decrypted data, response headers
 * are encrypted, hex-encoded and MAC-signed onto the underlying response, and the body goes out
 * through an EncryptedResponseStream.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

class EncryptedRemotingSession implements RemotingSession, RemotingRequestFacade, RemotingResponseFacade {

	static final Logger logger = LoggerFactory.getLogger("Remoting");

	private static final int KEY_ITERATIONS = 50000;

	/**
	 * On Java 9 and later, deserialized headers may use only java.util classes at any package
	 * depth and top-level java.lang classes, and everything else is rejected; on older JVMs the
	 * filter is null and nothing is filtered.
	 */
	private static final ObjectInputFilter headerFilter = EnvironmentUtil.hasJava9() ?
			ObjectInputFilter.Config.createFilter("java.util.**;java.lang.*;!*") : null;
	final RemotingResponseFacade response;
	private final HeaderMap requestHeaders;
	private final HashMap<String, String> responseHeaders = new HashMap<>();

	/**
	 * Encrypted form of all response headers set so far; EncryptedResponseStream puts it in front
	 * of the body when computing the final MAC.
	 */
	byte[] encryptedResponseHeaders;

	private AesEncryptor cipher;

	/**
	 * 64-byte HMAC key, set by initCipher before any MAC is computed.
	 */
	private byte[] key;

	private InputStream body;

	public EncryptedRemotingSession(RemotingRequestFacade request, RemotingResponseFacade response,
									String password) {

		HeaderMap headers = new HeaderMap(request);
		String receivedSalt = headers.getHeader("x-rebel-salt");
		String receivedMac = headers.getHeader("x-rebel-mac");
		byte[] encryptedHeaders = HexDigestUtil.fromHex(headers.getHeader("x-rebel-headers"));
		byte[] encryptedBody;
		try {
			encryptedBody = HexDigestUtil.getBytesAndClose(request.getInputStream());
		} catch (IOException e) {
			throw new RemotingException("ERR_UNKNOWN", "Failed to read the input stream.", e);
		}
		try {
			// Must run before decryptHeaders and the body decryption below, since both use the
			// cipher it creates.
			initCipher(password, receivedSalt, receivedMac, encryptedHeaders, encryptedBody);
		} catch (GeneralSecurityException e) {
			throw new RemotingException("ERR_UNKNOWN", "Setting up Cipher failed", e);
		}
		this.response = response;
		this.requestHeaders = decryptHeaders(encryptedHeaders);

		// An empty body stays empty instead of being passed to the cipher.
		this.body = new ByteArrayInputStream(encryptedBody.length > 0 ? cipher.decrypt(encryptedBody) : encryptedBody);

	}

	private void initCipher(
			String password, String receivedSalt, String receivedMac, byte[] encryptedHeaders, byte[] encryptedBody
	) throws GeneralSecurityException {
		logger.trace("initChipher receivedSalt {}", receivedSalt);
		logger.trace("encryptedHeaders {}", HexDigestUtil.toHex(encryptedHeaders));
		logger.trace("encryptedBody {}", HexDigestUtil.toHex(encryptedBody));

		byte[] salt = HexDigestUtil.fromHex(receivedSalt);
		// Only exactly 64 bytes (128 hex characters) are accepted.
		if (salt.length != 64) {
			throw new RemotingException("ERR_PROTOCOL_ERROR",
					"Invalid salt length.");
		}
		byte[] mac = HexDigestUtil.fromHex(receivedMac);

		logger.info("Received MAC: {}", receivedMac);

		// Two rounds give 2 × 32 = 64 bytes of MAC key, made with fill byte 3.
		this.key = deriveKeyMaterial(password, salt, 2);

		byte[] computedMac = computeMacOf(encryptedHeaders, encryptedBody);
		logger.info("Computed MAC: {} bytes", computedMac.length);
		// Constant-time comparison; on a mismatch the time is recorded before the request is
		// rejected.
		if (!MessageDigest.isEqual(mac, computedMac)) {
			DeploymentTimes.markPassMismatchTime();
			throw new RemotingException("ERR_INCORRECT_PASSWORD",
					"Synchronization failed: password not matching on server.");
		}

		// One round gives a 32-byte cipher key, made with fill byte 1.
		this.cipher = new AesEncryptor(deriveKeyMaterial(password, salt, 1));
	}

	public final HeaderMap decryptHeaders(byte[] encrypted) {
		try {
			// Headers arrive as a Java-serialized Map encrypted with the session cipher.
			ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(cipher.decrypt(encrypted)));
			if (headerFilter != null) {
				stream.setObjectInputFilter(headerFilter);
			}
			Map h = (Map) stream.readObject();
			logger.log("Decrypted headers: " + h);

			return new HeaderMap(h);

		}
		catch (Exception e) {
			throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
		}
	}

	private byte[] serializeHeaders(HashMap<?, ?> h) throws IOException {
		ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream = new ObjectOutputStream(headerStream);
		objectStream.writeObject(h);
		objectStream.close();
		return headerStream.toByteArray();
	}

	@Override
	public RemotingRequestFacade getRequest() {
		return this;
	}

	@Override
	public RemotingResponseFacade getResponse() {
		return this;
	}

	@Override
	public String getHeader(String name) {
		return requestHeaders.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(requestHeaders.getHeaderNames());
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return body;
	}

	@Override
	public void setHeader(String name, String value) {
		// Each call re-encrypts the whole accumulated map and rewrites both underlying headers, so
		// the last call carries every header. The MAC set here covers only the headers; closing
		// the response stream replaces it with one that also covers the body.
		responseHeaders.put(name, value);
		try {
			encryptedResponseHeaders = cipher.encrypt(serializeHeaders(responseHeaders));
		} catch (Exception e) {
			throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers", e);
		}
		response.setHeader("x-rebel-headers",
				HexDigestUtil.toHex(encryptedResponseHeaders));
		response.setHeader("x-rebel-mac",
				HexDigestUtil.toHex(computeMac(encryptedResponseHeaders)));
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Each call returns a new buffering stream; nothing reaches the client until that stream
		// is closed.
		return new EncryptedResponseStream(this, cipher);
	}

	private byte[] computeMac(byte[] headers) {
		// With a null body, the offset and length arguments are ignored, so only the headers are
		// signed.
		return hmacSha256(headers, null, 0, 0);
	}

	private byte[] computeMacOf(byte[] headers, byte[] body) {
		return hmacSha256(headers, body, 0, body.length);
	}

	final byte[] hmacSha256(byte[] headers, byte[] body, int offset, int len) {
		try {
			// HMAC-SHA256 keyed with the derived MAC key, over the headers followed by an optional
			// body slice; headers must be non-null, since Mac.update rejects null.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(this.key, "HmacSHA256"));
			mac.update(headers);
			if (null != body) {
				mac.update(body, offset, len);
			}

			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new RemotingException("ERR_UNKNOWN", "Hmac is invalid", e);
		}
	}

	// Derives key material from the password and salt by repeated SHA-256 hashing;
	// the fill byte is 1 for the cipher key and 3 for the MAC key.
	private byte[] deriveKeyMaterial(String password, byte[] salt, int iterations) throws GeneralSecurityException {
		final MessageDigest digester = MessageDigest.getInstance("SHA-256");
		int blockLength = digester.getDigestLength();
		// Works in 64-byte items, twice the 32-byte SHA-256 digest length.
		int itemLength = blockLength * 2;
		byte[] keyMaterial = new byte[iterations * blockLength];
		byte[] uBuffer = new byte[itemLength];
		Arrays.fill(uBuffer, iterations == 1 ? (byte) 1 : (byte) 3);
		// The password as UTF-16BE followed by two zero bytes; for example, "ab" gives 6 bytes.
		byte[] passwordBytes = new byte[2 * password.length() + 2];
		byte[] passwordBytes16 = password.getBytes(StandardCharsets.UTF_16BE);
		System.arraycopy(passwordBytes16, 0, passwordBytes, 0, passwordBytes.length - 2);
		// Salt and password areas are each rounded up to a multiple of 64. For example, a 64-byte
		// salt stays 64 and a 6-byte password becomes 64, giving a 128-byte buffer.
		int saltLength = itemLength * ((salt.length + itemLength - 1) / itemLength);
		int passwordLength = itemLength * ((passwordBytes.length + itemLength - 1) / itemLength);
		byte[] xiBuffer = new byte[saltLength + passwordLength];
		fillRepeated(salt, xiBuffer, 0, saltLength);
		fillRepeated(passwordBytes, xiBuffer, saltLength, xiBuffer.length);
		// Each round hashes the 64 fill bytes and the buffer, then rehashes the digest until 50000
		// hashes are done, giving 32 bytes of output.
		for(int j = 1; j <= iterations; j++) {
			digester.update(uBuffer, 0, itemLength);
			digester.update(xiBuffer, 0, xiBuffer.length);
			byte[] u = digester.digest();
			for (int i = 1; i < KEY_ITERATIONS; i++) {
				u = digester.digest(u);
			}
			System.arraycopy(u, 0, keyMaterial, (j - 1) * blockLength, blockLength);

			// Between rounds, each 64-byte chunk, read as a signed number, is replaced by the low
			// 64 bytes of chunk + (2^512 + u repeated) + 1. Since that sum is at least 2^511,
			// toByteArray returns at least 65 bytes, so the copy offset never goes negative.
			if(j != iterations) {
				int bufLen = itemLength + 1;
				byte[] buf2 = new byte[bufLen];
				buf2[0] = 1;
				fillRepeated(u, buf2, 1, buf2.length);
				BigInteger p1 = new BigInteger(buf2).add(BigInteger.ONE);
				for (int k = 0; k < xiBuffer.length; k += itemLength) {
					byte[] i2 = new byte[itemLength];
					System.arraycopy(xiBuffer, k, i2, 0, i2.length);
					BigInteger p2 = (new BigInteger(i2)).add(p1);
					byte[] r = p2.toByteArray();
					System.arraycopy(r, r.length - itemLength, xiBuffer, k, itemLength);
				}
			}
		}

		return keyMaterial;
	}

	// Fills x from index s up to e with repeated copies of b.
	private static void fillRepeated(byte[] b, byte[] x, int s, int e) {
		// Copies whole copies while a full one fits, then a truncated tail; for example, 6 bytes
		// into positions 0 to 64 give ten copies plus 4 bytes.
		int i = s;
		int l = e - b.length;
		for (; i < l; i += b.length)
			System.arraycopy(b, 0, x, i, b.length);
		System.arraycopy(b, 0, x, i, e - i);
	}
}
