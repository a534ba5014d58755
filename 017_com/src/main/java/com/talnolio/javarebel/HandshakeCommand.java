/*
 * Sets up a shared symmetric key for the remoting id. The client signs the server's remoting hash,
 * and the server checks that signature against the uploaded public key. On success it generates a
 * random key, stores it under the remoting id, and returns the key RSA-encrypted and hex-encoded
 * in the x-rebel-key header.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.util.encoders.Hex;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class HandshakeCommand extends RemotingCommand {

	private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

	/**
	 * Hex-encoded signature, read during field initialization after the superclass constructor has
	 * set request.
	 */
	private final String signature = request.getHeader("x-rebel-signature");

	public HandshakeCommand(RemotingContext2 context) {
		super(context);

		// Rejecting here stops the command before execute when no public key has been configured.
		if (remoting.getPublicKey() == null) {
			throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on server side. Did you forget to upload the public key?");
		}
	}

	@Override
	public RemotingResponse execute() {
		logger.log("Performing handshake");
		try {
			String remotingHash = remoting.getRemotingHash();

			logger.log("Rebel hash: " + remoting.getRemotingHash());
			logger.log("Signature: " + signature);

			// The signature is checked over the UTF-8 bytes of the remoting hash.
			if (!RsaCrypto.verifySignature(remotingHash.getBytes("UTF-8"), Hex.decode(signature), remoting.getPublicKey())) {
				logger.echo("Error - Signature is not valid!!!");
				throw new RemotingException("ERR_SIGNATURE_INVALID", "Supplied signature is not valid for remoting module ' " + remotingHash + "' (public and private keys don't match).");
			}
			logger.log("Signature is valid, generating symmetric key and encrypting it");

			byte[] secret = SymmetricCipher.generateKey();
			// The key is stored before the response is built, so it is registered under this
			// remoting id by the time the client receives it.
			RemotingContext2.storeKey(remoting.getRemotingId(), secret);

			byte[] encryptedSecret = RsaCrypto.encrypt(secret, remoting.getPublicKey());

			// send encryptedSecret hex-encoded in a response header
			RemotingResponse response = new RemotingResponse();
			response.setHeader("x-rebel-response", "HANDSHAKE_OK");
			response.setHeader("x-rebel-key", new String(Hex.encode(encryptedSecret)));
			logger.log("Handshake successful");
			return response;
		} catch (Exception e) {
			throw new RemotingException("ERR_UNKNOWN", "Handshake encountered an exception", e);
		}

	}
}
