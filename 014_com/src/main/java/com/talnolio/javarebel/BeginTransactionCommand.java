/*
 * Handles a transaction "begin" request. The constructor reads the session and deployment ids from
 * the request headers. When RemotingContext.usesIdeLicense is set, it also requires a signed
 * license header, derives the licensed flag from it and caches the caller's license details in
 * RemotingLicensingManager. process() runs SapAuthenticator, turns away unlicensed callers and
 * opens a transaction on the remoting app. If the transaction reports that a sync is needed, it
 * writes the app's current classpath and web hashes into the gzip body of the response.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class BeginTransactionCommand extends RemotingHandler {

  /**
   * Field initializers run right after super(handler) and before the constructor body, so the
   * sessionId check at the end of the constructor sees these values; deploymentId may stay null
   * and is passed on as is.
   */
  private final String sessionId = this.store.getHeader("x-rebel-sessionId");
  private final String deploymentId = this.store.getHeader("x-rebel-deploymentId");

  /**
   * Set exactly once in the constructor: derived from x-rebel-lsl under IDE licensing, otherwise
   * always true.
   */
  private boolean licensed;

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public BeginTransactionCommand(RemotingHandler2 handler) {
    super(handler);
    if (RemotingContext.usesIdeLicense) {
      String lsl = store.getHeader("x-rebel-lsl");
      if (lsl == null) {
        // A missing x-rebel-lsl header is reported as an unknown command rather than as a license
        // error.
        throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Please use latest version of JRebel IDE plugin and set 'rebel.remoting.uses_ide_license=true' flag in jrebel.properties file. Current JRebel version in the server is " + RebelConfig.getSpecificationVersion2() + " (" + RebelConfig.getImplementationVersion2() + ").");
      }
      boolean isVerified = false;
      String sig = store.getHeader("x-rebel-sig");
      // The signed text is the lsl value and the session id joined by ';', e.g. lsl "4" and
      // session "abc" give "4;abc". A missing signature leaves isVerified false, which fails
      // below.
      if (sig != null) {
        isVerified = LicenseSignatureVerifier.verify(store.getHeader("x-rebel-lsl") + ";" + store.getHeader("x-rebel-sessionId"),
                BytesUtil.textToBytes(sig));
      }
      if (!isVerified) {
        throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Signature verification failed.");
      }

      // Even lsl values mark the caller licensed and odd ones do not, e.g. "4" gives true and "3"
      // gives false. A non-numeric value such as "x" throws NumberFormatException, which is caught
      // and leaves licensed false.
      try {
        licensed = Integer.parseInt(lsl) % 2 == 0;
      } catch (Exception e) {
        licensed = false;
      }

      // When x-rebel-rl-source is absent, the rl-type header is used as the source and type stays
      // null. Otherwise both headers are passed separately.
      String source = store.getHeader("x-rebel-rl-source");
      String type = null;
      if (source == null) {
        source = store.getHeader("x-rebel-rl-type");
      } else {
        type = store.getHeader("x-rebel-rl-type");
      }

      RemotingLicensingManager.getInstance().setLicenseCache(new LicenseInfo2(
              store.getHeader("x-rebel-uid"),
              store.getHeader("x-rebel-email"),
              store.getHeader("x-rebel-rl-ide"),
              source,
              type,
              store.getHeader("x-rebel-rl-name"),
              store.getHeader("x-rebel-rl-org"),
              store.getHeader("x-rebel-rl-validfrom"),
              store.getHeader("x-rebel-rl-validuntil")
      ));
      RemotingLicensingManager.getInstance().clearCaches();
    } else {
      licensed = true;
    }

    // This check runs after the license block, so when both the license and the session id are
    // bad, the license error is the one reported.
    if(this.sessionId == null) {
      throw new RemotingException("ERR_MISSING_SESSION_ID", "SessionId is missing");
    }
  }

  @Override
  public RemotingResponse process() {
    logger.log("Starting transaction");
    // A non-null result is the authenticator's own response, e.g. a credentials challenge, and it
    // ends processing before any licensing or transaction work.
    RemotingResponse authResponse = (new SapAuthenticator()).authenticate(this);
    if(authResponse != null) {
      return authResponse;
    } else {
      RemotingResponse remotingResponse = new RemotingResponse();
      // Unlicensed callers get an ERROR response without a transaction id, and no transaction is
      // opened.
      if (!licensed) {
        remotingResponse.putHeader("x-rebel-response", "ERROR");
        remotingResponse.putHeader("x-rebel-responseMessage", "No valid license.");
        return remotingResponse;
      }

      Transaction tx = this.remotingApp.beginTransaction(this.sessionId, this.deploymentId);
      // The id is returned in both the SYNC_NEEDED and OK cases; commit, rollback and upload
      // requests send it back in x-rebel-transactionId, where TransactionCommand resolves it.
      remotingResponse.putHeader("x-rebel-transactionId", tx.getId());
      if(tx.syncNeeded()) {
        logger.log("Sync needed");
        remotingResponse.putHeader("x-rebel-response", "SYNC_NEEDED");
        remotingResponse.putHeader("x-rebel-deploymentId", this.remotingApp.getDeploymentId());
        this.writeHashCodes(tx, remotingResponse);
      } else {
        remotingResponse.putHeader("x-rebel-response", "OK");
      }

      return remotingResponse;
    }
  }

  /**
   * The body is one "hash path" line per classpath entry, then, only if web hashes exist, an empty
   * line followed by the web entries in the same format.
   */
  private void writeHashCodes(Transaction transaction, RemotingResponse remotingResponse) {
    logger.log("Writing hash codes");

    try {
      // Writes go into the response's gzip stream. The writer is flushed but not closed, so the
      // gzip stream stays open until RemotingResponse.getBodyBytes finishes it.
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(remotingResponse.getOutputStream(), "UTF-8"));
      logger.log("Writing classpath hashes");
      Map clsState = transaction.getClasspathHashes();
      this.writeHashEntries(clsState, writer);
      Map webState = transaction.getWebHashes();
      if(webState != null) {
        writer.write("\n");
        logger.log("Writing web hashes");
        this.writeHashEntries(webState, writer);
      }

      writer.flush();
    } catch (IOException e) {
      // The IOException becomes a RemotingException, which RemotingHandler2.handleRequest turns
      // into error headers.
      throw new RemotingException("ERR_UNKNOWN", "Failed to get application files\' hash codes");
    }

    logger.log("Successfully wrote hash codes");
  }

  /**
   * Entries are written in the map's own iteration order, each as value, space, key, e.g. value
   * "a1b2" for key "com/Foo.class" gives the line "a1b2 com/Foo.class". Each line is also logged.
   */
  private void writeHashEntries(Map appState, BufferedWriter writer) throws IOException {
    Iterator iterator = appState.entrySet().iterator();

    while(iterator.hasNext()) {
      Entry entry = (Entry)iterator.next();
      String hashLine = entry.getValue() + " " + entry.getKey();
      writer.write(hashLine + "\n");
      logger.log(hashLine);
    }

  }
}
