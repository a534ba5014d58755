/*
 * Performs the key exchange for encrypted remoting. The constructor requires the remoting app to
 * have a public key. process() checks that the x-rebel-signature header is a valid signature of
 * the app's remoting hash under that key. On success it generates a symmetric session key, stores
 * it in RemotingHandler2 under the app's remoting id for later requests, and returns it encrypted
 * with the public key and Base64-encoded in x-rebel-key.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class HandshakeCommand extends RemotingHandler {

  private final String signature = this.store.getHeader("x-rebel-signature");
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public HandshakeCommand(RemotingHandler2 handler) {
    super(handler);
    if(this.remotingApp.getPublicKey() == null) {
      throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on server side. Did you forget to upload the public key?");
    }
  }

  @Override
  public RemotingResponse process() {
    logger.log("Performing handshake");

    try {
      String rebelHash = this.remotingApp.getRemotingHash();
      logger.log("Rebel hash: " + this.remotingApp.getRemotingHash());
      logger.log("Signature: " + this.signature);
      // The header is Base64-decoded and verified against the UTF-8 bytes of the remoting hash.
      if(!AsymmetricCipher.verify(rebelHash.getBytes("UTF-8"), Base64Codec.decode(this.signature), this.remotingApp.getPublicKey())) {
        logger.echo("Error - Signature is not valid!!!");
        throw new RemotingException("ERR_SIGNATURE_INVALID", "Supplied signature is not valid for remoting module \' " + rebelHash + "\' (public and private keys don\'t match).");
      } else {
        logger.log("Signature is valid, generating symmetric key and encrypting it");
        byte[] key = SymmetricCipher.generateKey();
        // The key is stored before the response is sent and replaces any earlier key for the same
        // remoting id. Later requests whose headers come in x-rebel-headers are decrypted with it.
        RemotingHandler2.storeSessionKey(this.remotingApp.getRemotingId(), key);
        byte[] encrypted = AsymmetricCipher.encrypt(key, this.remotingApp.getPublicKey());
        RemotingResponse handshakeResp = new RemotingResponse();
        handshakeResp.putHeader("x-rebel-response", "HANDSHAKE_OK");
        handshakeResp.putHeader("x-rebel-key", new String(Base64Codec.encode(encrypted)));
        logger.log("Handshake successful");
        return handshakeResp;
      }
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Handshake encountered an exception", e);
    }
  }
}
