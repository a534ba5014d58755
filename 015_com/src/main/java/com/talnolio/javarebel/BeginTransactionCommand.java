/*
 * Handles a request to begin a remoting transaction. The constructor reads headers from the
 * inherited store and rejects the request if the license marker is missing or if the signature
 * over the marker joined to the session id does not verify. It then derives the licensed flag,
 * registers the client guid and pushes license details to LicenseManager before it checks the
 * session id. execute either reports a license error or opens a transaction through app. When that
 * transaction needs a sync, execute streams the classpath and web hashes into the response body.
 * execute relies on fields the constructor sets, so construction must succeed first.
 */
package com.talnolio.javarebel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.remoting.Transaction;

public class BeginTransactionCommand extends RemotingRequestHandler {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
  /**
   * Field initializers run after super(context) returns and before the constructor body, so store
   * must already be set by the superclass constructor. sessionId may be null here and is only
   * rejected at the end of the constructor.
   */
  private final String sessionId = store.getHeader("x-rebel-sessionId");
  private final String deploymentId = store.getHeader("x-rebel-deploymentId");
  private boolean licensed;

  public BeginTransactionCommand(RemotingContext2 context) {
    super(context);

    // verify license signature
    String lsl = store.getHeader("x-rebel-lsl");
    // A missing marker is reported as an unknown command, together with the server version, rather
    // than as a license failure.
    if (lsl == null) {
      throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Use latest version of JRebel IDE plugin. " +
              "Current JRebel version in the server is " + RebelSettings.getSpecificationVersion2() + " (" + RebelSettings.getImplementationVersion2() + ").");
    }
    String sig = store.getHeader("x-rebel-sig");

    // verified stays false when no signature header is present, so a missing signature fails the
    // same way as a bad one.
    boolean verified = false;
    if (sig != null) {
      // The signed text is the raw marker, a semicolon, then the session id header. For example,
      // marker "4" and session "s1" give "4;s1". A null session id becomes "null" through string
      // concatenation.
      verified = SignatureVerifier.verify(store.getHeader("x-rebel-lsl") + ";" + store.getHeader("x-rebel-sessionId"), SignatureDecoder.decode(sig));
    }
    if (!verified) {
      throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command. Signature verification failed.");
    }

    try {
      // Even values mean licensed: "4" gives true, and "3" or "-3" give false. Non-numeric or
      // null-free garbage text throws and is treated as unlicensed.
      licensed = Integer.parseInt(lsl) % 2 == 0;
    } catch (Exception e) {
      licensed = false;
    }

    String guid;
    String rlSource = store.getHeader("x-rebel-rl-source");
    String rlType = null;
    // When no source header is sent, the type header is used as the source and the type stays
    // null. Otherwise both are taken as sent.
    if (rlSource == null) {
      rlSource = store.getHeader("x-rebel-rl-type");
    } else {
      rlType = store.getHeader("x-rebel-rl-type");
    }
    guid = store.getHeader("x-rebel-inst-id");

    // The guid is null if the header is absent; it is registered and logged as it is.
    RemotingManagerFactory.getInstance().registerDeveloperGuid(guid);

    log.trace("got IDE data. guid=" + guid);

    LicenseManager.getInstance().setLicenseInfo(new LicenseInfo(
            store.getHeader("x-rebel-uid"),
            guid,
            store.getHeader("x-rebel-email"),
            store.getHeader("x-rebel-rl-ide"),
            rlSource,
            rlType,
            store.getHeader("x-rebel-rl-name"),
            store.getHeader("x-rebel-rl-org"),
            store.getHeader("x-rebel-rl-validfrom"),
            store.getHeader("x-rebel-rl-validuntil"),
            store.getHeader("x-rebel-rl-orderid")));
    // License info is updated even for unlicensed requests; the licensed flag only matters in
    // execute.
    LicenseManager.getInstance().update();

    // This check comes after license registration, so a request without a session id still updates
    // license info before it fails.
    if (sessionId == null) {
      throw new RemotingException("ERR_MISSING_SESSION_ID", "SessionId is missing");
    }
  }

  @Override
  public RemotingResponse execute() {

    log.log("Starting transaction");
    RemotingResponse rr = new RemotingResponse();

    // An unlicensed request gets an ERROR response, and no transaction is started.
    if (!licensed) {
      rr.setHeader("x-rebel-response", "ERROR");
      rr.setHeader("x-rebel-responseMessage", "No valid license.");
      return rr;
    }

    Transaction result = app.beginTransaction(sessionId, deploymentId);
    // The transactionId and features headers are set before the duplicate check, so they also
    // appear on the duplicate-id error response.
    rr.setHeader("x-rebel-transactionId", result.getId());
    rr.setHeader("x-rebel-features", getFeatures());

    // More than one WAR deployment in the app is reported as a duplicate id. This happens after
    // the transaction has already begun.
    boolean duplicateDeploymentId = app.getWarDeployments().size() > 1;
    if (duplicateDeploymentId) {
      rr.setHeader("x-rebel-response", "ERR_DUPLICATE_DEPLOYMENT_ID");
      rr.setHeader("x-rebel-responseMessage", "Detected duplicate remote rebel id on server.");
      return rr;
    }

    // The sync branch adds the deployment id and server guid, then writes the hashes as the body
    // through the response output stream.
    if (result.syncNeeded()) {
      log.log("Sync needed");
      rr.setHeader("x-rebel-response", "SYNC_NEEDED");
      rr.setHeader("x-rebel-deploymentId", app.getDeploymentId());
      rr.setHeader("x-rebel-server-guid", ServerGuid.getGuid());

      writeHashes(result, rr);
    } else {
      rr.setHeader("x-rebel-response", "OK");
    }
    return rr;
  }

  /**
   * Returns "batch" when batching is enabled in settings and an empty string otherwise, so the
   * features header is always set.
   */
  private static String getFeatures() {
    if (RebelSettings.isRemotingEnableBatch()) {
      return "batch";
    }
    else {
      return "";
    }
  }

  /**
   * Writes the classpath hashes in UTF-8. If web hashes exist, it then writes an empty line as a
   * separator, followed by the web hashes. The writer is flushed but not closed, so closing the
   * stream is left to the caller. Any IO failure becomes an ERR_UNKNOWN remoting exception.
   */
  private void writeHashes(Transaction result, RemotingResponse response) {
    log.log("Writing hash codes");
    try {
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
      log.log("Writing classpath hashes");
      writeHashEntries(result.getClasspathHashes(), out);
      Map<String, String> webhashes = result.getWebHashes();
      if (webhashes != null) {
        out.write("\n");
        log.log("Writing web hashes");
        writeHashEntries(webhashes, out);
      }
      out.flush();
    }
    catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to get application files' hash codes");
    }
    log.log("Successfully wrote hash codes");
  }

  /**
   * Each entry becomes one line with the value first, then the key. For example, key "a/B.class"
   * with value "ab12" writes "ab12 a/B.class". Every line is also logged.
   */
  private void writeHashEntries(Map<String, String> classpathHashes, BufferedWriter out) throws IOException {
    for (Map.Entry<String, String> entry : classpathHashes.entrySet()) {
      final String hs = entry.getValue() + " " + entry.getKey();
      out.write(hs + "\n");
      log.log(hs);
    }
  }
}
