/*
 * Performs the first step of signed remoting. The client sends a signature over the module's
 * remoting hash; the server checks it against the module's RSA public key, creates a fresh AES
 * session key, registers it for the application, and returns it RSA-encrypted with that same
 * public key in a header. The constructor refuses to build the command when the application has no
 * public key.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Performs the initial handshake for request signing.
 */
public class HandshakeCommand extends RemotingRequestHandler {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  /**
   * Field initialisers run after super(context) returns, so the inherited store is already set
   * here.
   */
  private final String signature = store.getHeader(HeaderNames.HEADER_SIGNATURE);

  public HandshakeCommand(RemotingContext2 context) {
    super(context);
    if (app.getPublicKey() == null) {
      throw new RemotingException(ErrorCodes.ERR_ENCRYPTION_NOT_ENABLED, "Synchronization failed: no key pair on server - please redeploy your module.");
    }
  }

  @Override
  public RemotingResponse execute() {
    logger.log("Performing handshake");

    try {
      String hash = app.getRemotingHash();
      logger.log("Rebel hash: " + app.getRemotingHash());
      logger.log("Signature: " + signature);
      // The hash is signed as UTF-8 bytes and the signature header is decoded from Base642 text.
      boolean verified = RsaCipher.verify(hash.getBytes("UTF-8"), Base642.decode(signature), app.getPublicKey());
      if (!verified) {
        logger.echo("Error - Signature is not valid!!!");
        throw new RemotingException(
            ErrorCodes.ERR_SIGNATURE_INVALID,
            "Supplied signature is not valid for remoting module ' " +
            hash +
            "' (public and private keys don't match)."
        );
      }

      // verification was successful, generating a random AES key and encrypting it with RSA
      logger.log("Signature is valid, generating symmetric key and encrypting it");
      byte[] key = AesCipher.generateKey();
      SessionKeyRemotingFacades.registerSessionKey(app, key);
      // Encrypted with the public key, so only the holder of the matching private key can recover
      // the session key.
      byte[] encKey = RsaCipher.encrypt(key, app.getPublicKey());

      RemotingResponse response = new RemotingResponse();
      response.setHeader("x-rebel-response", "HANDSHAKE_OK");
      response.setHeader("x-rebel-key", new String(Base642.encode(encKey)));
      logger.log("Handshake successful");
      return response;

    } catch (RemotingException e) {
      // A RemotingException passes through with its own code; any other exception becomes a
      // generic ERR_UNKNOWN failure.
      throw e;
    } catch (Exception e) {
      throw new RemotingException(ErrorCodes.ERR_UNKNOWN, "Handshake encountered an exception", e);
    }
  }

}
