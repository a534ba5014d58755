/*
 * Buffers the plaintext response body and, on close, MAC-signs it, encrypts it and writes it to
 * the session's underlying response.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class EncryptedResponseStream extends ByteArrayOutputStream {
	final AesEncryptor cipher;
	final EncryptedRemotingSession owner;

	EncryptedResponseStream(EncryptedRemotingSession owner, AesEncryptor cipher) {
		this.owner = owner;
		this.cipher = cipher;
	}

	@Override
	public void close() throws IOException {
		super.close();
		try (OutputStream stream = owner.response.getOutputStream()) {
			// An empty body writes nothing and keeps the header-only MAC, though the underlying
			// stream is still closed.
			if (this.count == 0) {
				return;
			}
			// The MAC covers the encrypted headers plus the buffered plaintext, and is set before
			// the body is written.
			byte[] mac = owner.hmacSha256(owner.encryptedResponseHeaders, this.buf, 0, this.count);
			EncryptedRemotingSession.logger.info("Sending MAC: {}", HexDigestUtil.toHex(mac));
			owner.response.setHeader("x-rebel-mac",
					HexDigestUtil.toHex(mac));
			stream.write(cipher.encrypt(this.toByteArray()));
		}
	}
}
