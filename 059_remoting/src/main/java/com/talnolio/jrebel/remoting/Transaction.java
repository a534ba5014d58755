/*
 * Runs one client-side sync of a project's changed and deleted files to one remote server, as a
 * server transaction. synchronize() drives the run: begin() opens the transaction and reads the
 * server's id and features, and on SYNC_NEEDED it queues a full list.
 * addFileActionsToTransaction() then queues the project's own files in two maps keyed by remote
 * path, filtered against a per-server hash cache. upload() sends removed files and then changed
 * files, in batches when the server offers "batch" and batching is enabled, or else on a thread
 * pool. commit() or rollback() closes the run, and listeners hear each stage; synchronize() stores
 * failures instead of throwing them.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.RemotePathKey;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Transaction {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

  /**
   * Size of the fixed pool that each uploadFilesWithSeparateRequests call creates, so at most five
   * single-file uploads run at once.
   */
  private static final int NR_THREADS = 5;

  /**
   * Shared by all instances, it numbers both the [tr_N] prefix of each synchronize run and the
   * [upload_N] prefix of each batch from one sequence, e.g. first run [tr_1], its first batch
   * [upload_2].
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger();

  /**
   * Stays null until begin() gets OK or SYNC_NEEDED with a non-empty transaction id.
   */
  private String id; // transactionId
  private BaseRemoteModule project;
  /**
   * One action per remote path key in each map; isAlreadyInList looks at both maps to decide
   * whether a new action replaces an old one or is dropped.
   */
  private final Map<RemotePathKey, RebelAction> changedFileMap;
  private final Map<RemotePathKey, RebelAction> removedFileMap;
  /**
   * Empty until begin() parses the response header; only the "batch" entry is consulted in this
   * class.
   */
  private volatile Set<String> serverFeatures = Collections.emptySet();
  private CancellationTrigger cancellationTrigger;
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  /**
   * Written by setException and read by getException, hasException and getErrorCode.
   */
  private volatile Throwable failureException;

  private final RemotingClient remotingClient;
  private final RemoteServerConfiguration remoteServer;

  /**
   * Fixed at construction from the project; when false, delete actions are not queued and their
   * hashes are kept.
   */
  private final boolean deleteFilesOnSync;

  /**
   * Starts true and is only cleared through notifyUploadFailure; it is shared by the removed and
   * changed lists within one upload.
   */
  private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);

  /**
   * Defaults to true from configuration, but batching also needs the server to advertise the
   * "batch" feature.
   */
  private boolean batchUploadEnabled = RebelConf.getBooleanOrDefault("rebel.ide.batch_enabled", true);


  /**
   * Fails with IllegalArgumentException when the server or its URL is missing. Listeners are held
   * in a HashSet, so the two registered here run in no defined order relative to others.
   */
  public Transaction(BaseRemoteModule project, RemoteServerConfiguration remoteServer) {
    this.project = project;

    if (remoteServer == null || remoteServer.getUrl() == null) {
      throw new IllegalArgumentException("Cannot begin transaction - no remote server configured");
    }

    this.remoteServer = remoteServer;
    this.remotingClient = new RemotingClient(this);
    this.changedFileMap = new HashMap<>();
    this.removedFileMap = new HashMap<>();

    // Capture timing
    addListener(new BaseEventListener() {
      // beginTime is set on transactionStarting and uploadBeginTime on transactionUploadBegins;
      // e.g. start at 1000, upload at 1400, finish at 1900 logs 500 ms upload and 900 ms total,
      // and records 900.
      private long uploadBeginTime;
      private long beginTime;

      @Override
      public void transactionStarting() {
        this.beginTime = System.currentTimeMillis();
      }

      @Override
      public void transactionUploadBegins(Transaction transaction) {
        this.uploadBeginTime = System.currentTimeMillis();
      }

      @Override
      public void finished(boolean success) {
        // Only commit() calls finished(true); rollback() passes false, so rolled-back runs are
        // neither timed nor logged here.
        if (success) {
          project.getContext().getSyncCounter().record(System.currentTimeMillis() - beginTime);
          consoleLog.info(Transaction.this.getLoggingPrefix() + "Upload succeeded in " + (System.currentTimeMillis() - uploadBeginTime)
                                 + " ms. Transaction took " + (System.currentTimeMillis() - beginTime) + " ms.");
        }
      }
    });

    addListener(new BaseEventListener() {
      @Override
      public void finished(boolean success) {
        // Runs on every finished call, after both commit and rollback.
        project.getContext().getMetrics().updateRemoteStatsCache(remoteServer);
      }
    });

    deleteFilesOnSync = project.getDeleteFilesOnSync();
  }

  public String getId() {
    return id;
  }

  public BaseRemoteModule getProject() {
    return project;
  }

  public Logger getLogger() {
    return project.getLogger();
  }

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
  }

  public final void addListener(EventListener listener) {
    listeners.add(listener);
  }

  public Set<EventListener> getEventListeners() {
    return listeners;
  }

  /**
   * The project keeps one deployment id per server URL, so one project can hold different ids for
   * different servers.
   */
  public String getDeploymentId() {
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String deploymentId) {
    getProject().setDeploymentId(deploymentId, getUrl());
  }

  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  public boolean isBatchUploadEnabled() {
    return batchUploadEnabled;
  }

  public void setBatchUploadEnabled(boolean batchUploadEnabled) {
    this.batchUploadEnabled = batchUploadEnabled;
  }

  @Nullable
  public Throwable getException() {
    return failureException;
  }

  public boolean hasException() {
    return failureException != null;
  }

  @Nullable
  public RemotingException.ErrorCode getErrorCode() {
    Throwable e = getException();

    // Returns a code only when the stored failure is a RemotingException; no failure or any other
    // throwable gives null.
    if (e != null && e instanceof RemotingException) {
      return ((RemotingException) e).getErrorCode();
    }

    return null;
  }

  /**
   * 1. Creates a new transaction on a remote server
   * <p>2. Determines whether it is necessary to synchronize all files in the Transaction</p>
   * <p>3. Gathers module ID from the server to be able to push only module specific files over to the transaction</p>
   */
  public void begin() {
    try {

      // A null URL fails with INVALID_URL before any listener is told the transaction is starting.
      if (getUrl() == null) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL);
      }

      for (EventListener listener : listeners) {
        listener.transactionStarting();
      }

      consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");
      consoleLog.debug("session: " + getProject().getSessionId());

      RemotingHttpResponse response = remotingClient.beginTransaction();
      String rebelResponse = response.getRebelResponse();
      // Features are parsed from every response, error responses included, before the status is
      // checked.
      serverFeatures = parseFeatures(response);

      // Both OK and SYNC_NEEDED open a transaction and must carry an id; only SYNC_NEEDED also
      // queues the server's full sync list.
      if ("SYNC_NEEDED".equals(rebelResponse) || "OK".equals(rebelResponse)) {
        id = response.getTransactionId();

        if (id == null || id.length() == 0) {
          consoleLog.error("Error: remote server did not return a transactionId");
          throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID);
        }

        consoleLog.debug("transactionId: " + id);

        if ("SYNC_NEEDED".equals(rebelResponse)) {
          consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");
          synchronize(response);
        }
      } else if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(rebelResponse)) {
        consoleLog.error(getLoggingPrefix() + "Error: Multiple deployments on remote server have identical remote module IDs. " +
                                 "Top-level module IDs should not match! Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
        throw new RemotingException(RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());
      } else if ("ERROR".equals(rebelResponse) && "No valid license.".equals(response.getResponseMessage())) {
        consoleLog.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
        throw new RemotingException(RemotingException.ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
      } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(rebelResponse)) {
        throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
      } else {
        // Builds text such as "Bad request[ERR_X]", with "<null>" standing in for a missing
        // message or status, then maps the status to an exception.
        String responseMessage = response.getResponseMessage();
        String displayMessage = responseMessage == null ? "<null>" : responseMessage;
        String errorText = displayMessage + (rebelResponse == null ? "[<null>]" : "[" + rebelResponse + "]");
        log.error(getLoggingPrefix() + "Server responded with an error: " + errorText);
        throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
      }

      // Reached only when no branch above threw, so transactionStarted follows any full
      // synchronization.
      for (EventListener listener : listeners) {
        listener.transactionStarted();
      }


    } catch (RemotingException e) {
      // Only RemotingException is logged and rethrown here; other exceptions reach the caller
      // unlogged.
      log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage());
      throw e;
    }

  }

  /**
   * Missing or blank header gives an empty set and so no batching. Entries are not trimmed, so
   * "batch, x" yields "batch" and " x", and only an exact "batch" enables batching.
   */
  private Set<String> parseFeatures(RemotingHttpResponse response) {
    String header = response.getHeader("x-rebel-features");
    if (header == null || header.trim().isEmpty()) {
      return Collections.emptySet();
    }
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(header.split(","))));
  }

  /**
   * 1. First call {@link #begin()}<br>
   * 2. Get changed files and push these files to the server <br>
   * 3. Call commit to finish the transaction <br>
   * <br>
   * Failures are not thrown but stored and available through {@link #getException()}.
   */
  public void synchronize() {
    // Prefixes this run's console output with the next shared counter value, e.g. [tr_3].
    ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");

    try {
      // begin() must come first so the id exists and SYNC_NEEDED actions are queued before the
      // project's own files, which isAlreadyInList then merges against them.
      begin();

      addFileActionsToTransaction();

      if (upload()) {
        commit();
      } else {
        // ERR_UPLOAD_FAILED is stored only if rollback succeeds; a rollback failure throws and the
        // catch below stores that error instead.
        rollback();
        setException(new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED));
      }
    } catch (Throwable e) {
      // quietFailure only lowers logging to info without a stack trace; every caught throwable is
      // still stored below.
      boolean quietFailure = false;

      if (e instanceof RemotingException) {
        RemotingException.ErrorCode errorCode = ((RemotingException) e).getErrorCode();
        if (RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(errorCode) || RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(errorCode)) {
          // unknown rebel hash/id errors are only logged at info level
          consoleLog.info(getLoggingPrefix() + e.getMessage());

          quietFailure = true;
        }
      }

      if (!quietFailure) {
        consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage(), e);
      }

      // synchronize() never throws; callers read the outcome through hasException or getException.
      setException(e);
    }
  }

  /**
   * Overwrites any failure stored earlier.
   */
  void setException(Throwable e) {
    this.failureException = e;
  }

  /**
   * Each project file goes through the hash-checking addFile; the returned AddFileResult values
   * are ignored.
   */
  protected void addFileActionsToTransaction() {
    for (BaseRemoteModule.FileAction action : project.getFilesForSync()) {
      addFile(action.src, action.opType);
    }
  }


  /**
   * Called when the remote server responds with SYNC_NEEDED: stores the deployment id
   * returned by the server and adds the actions that {@link Synchronizer} derives
   * from the response body to this transaction.
   *
   * @param response - the responding remote server's answer
   */
  protected void synchronize(RemotingHttpResponse response) {
    for (EventListener listener : listeners) {
      listener.synchronizationStarting();
    }

    String deploymentId = response.getDeploymentId();
    // A missing deployment id aborts before the listeners get synchronizationFinished.
    if (deploymentId == null || deploymentId.length() == 0) {
      consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
      throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }

    setDeploymentId(deploymentId);
    logUsedDirectories();


    // Actions from the server's list go straight to the private addFile, skipping isAlreadyInList
    // and the hash cache.
    List<RebelAction> toSync = Synchronizer.synchronizeList(this, response.getResponseBody());
    for (RebelAction rebelAction : toSync) {
      addFile(rebelAction);
    }

    for (EventListener listener : listeners) {
      listener.synchronizationFinished();
    }
  }

  private void logUsedDirectories() {
    // Logs every class path directory, then each web link's directories.
    Configuration conf = project.getConf();
    logDirPaths(conf.getClassPaths());
    for (Link link : conf.getWebPaths()) {
      logDirPaths(link.dirs);
    }
  }

  private void logDirPaths(List<Dir> dirs) {
    for (Dir dir : dirs) {
      consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), dir.getAbsolutePath());
    }
  }

  public URI getUrl() {
    return remoteServer.getUrl();
  }

  /**
   * @param remoteFile The file to be checked for duplications
   * @param type       The operation type to be checked
   * @return <code>true</code> if the same file is already in the list, else <code>false</code>
   */
  private boolean isAlreadyInList(RebelFile remoteFile, OpType type) {
    RemotePathKey pathKey = remoteFile.getRemotePathKey();

    // A path not yet queued in either map gives false, so the caller goes on to add it.
    if (removedFileMap.containsKey(pathKey) || changedFileMap.containsKey(pathKey)) {
      consoleLog.debug("File is already in sync list {}", remoteFile);

      // A file re-added while only a delete is queued cancels that delete and is then added as a
      // change.
      if (type == OpType.fileAdded && !changedFileMap.containsKey(pathKey) && removedFileMap.containsKey(pathKey)) {
        consoleLog.debug("removing 'delete' event");
        removedFileMap.remove(pathKey);
        return false;
      }

      // For a non-delete with a queued change, project.compare above zero means the new file wins:
      // the old action is dropped and the new one added. Otherwise, and for any delete of an
      // already queued path, the new action is skipped.
      if (type != OpType.fileDeleted && changedFileMap.containsKey(pathKey)) {
        RebelAction rebelAction = changedFileMap.get(pathKey);
        if (project.compare(remoteFile, rebelAction.rebelFile) > 0) {
          consoleLog.debug("removing 'modified' event");
          changedFileMap.remove(pathKey);
          return false;
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Delegates to the client.
   */
  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    return remotingClient.uploadFile(action);
  }

  public RemotingHttpResponse uploadBatch(byte[] buf) {
    return remotingClient.uploadBatch(buf);
  }

  /**
   * Adds a file to the Transaction, that will be uploaded to the remote server.
   * Resource files will be uploaded to the remote side as well with their HashCache values.
   * Deleted file names will be sent only.
   *
   * @param remoteFile - a file to be synchronized (uploaded) with the remote server
   * @param type       - {@link OpType} that describes that file/resource operation (modification, deletion, creation)
   */
  AddFileResult addFile(RebelFile remoteFile, OpType type) {
    // Duplicates are rejected before the hash cache is read or changed.
    if (isAlreadyInList(remoteFile, type)) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    // Hashes are kept per server URL and updated below through the map returned by the project.
    Map<String, String> fileHashes = project.getHashCache(getUrl());

    String path = remoteFile.getSource().getPath();

    if (type != OpType.fileDeleted) {   // deleted files don't have hashes...
      String fileHash = remoteFile.getSource().getHash();

      // A file without a hash is reported NOT_CHANGED and is not queued.
      if (fileHash == null) {
        consoleLog.debug("Detected null hash for file " + remoteFile);
        return AddFileResult.NOT_CHANGED;
      }

      String cachedHash = fileHashes.get(path);
      // E.g. cached "a1" and file "a1" gives NOT_CHANGED; file "b2" stores "b2" in the cache and
      // queues the action.
      if (fileHash.equals(cachedHash)) {
        // Same hash as cached - nothing to upload
        consoleLog.debug("File is not modified, skipping upload: " + remoteFile);
        return AddFileResult.NOT_CHANGED;
      }

      consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s %s", fileHash, cachedHash, remoteFile));

      fileHashes.put(path, fileHash);               // hash will be updated before sending files over!
    } else if (deleteFilesOnSync) {
      consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", path));
      fileHashes.remove(path);
    }

    RebelAction action = new RebelAction(remoteFile, type);
    addFile(action);
    return AddFileResult.OK;
  }

  private boolean isFileAlreadyPresent(RebelAction fileToBeAdded, Collection<RebelAction> alreadyKnownFiles) {
    // Uses contains on the map values, so it is a linear scan that relies on RebelAction equality;
    // a null action counts as absent.
    return fileToBeAdded != null && alreadyKnownFiles.contains(fileToBeAdded);
  }

  private void addFile(RebelAction action) {
    final RemotePathKey pathKey = action.rebelFile.getRemotePathKey();

    // Only delete actions may come without a Source; any other action fails with IO_EXCEPTION.
    if (action.rebelFile.getSource() == null && action.opType != OpType.fileDeleted) {
      consoleLog.error(getLoggingPrefix() + "Error: missing Source");
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION);
    }

    if (action.opType == OpType.fileDeleted) {
      // Deletes are queued only when deleteFilesOnSync is true, otherwise they are dropped without
      // a log entry.
      if (deleteFilesOnSync) {
        if (!isFileAlreadyPresent(action, removedFileMap.values())) {
          removedFileMap.put(pathKey, action);
        } else {
          consoleLog.debug("Rejected duplicated action to a removed file [" + action + "]");
        }
      }
    } else {
      if (!isFileAlreadyPresent(action, changedFileMap.values())) {
        // An action that is not equal to a queued one replaces any earlier action with the same
        // path key.
        changedFileMap.put(pathKey, action);
      } else {
        consoleLog.debug("Rejected duplicated action to a modified file [" + action + "]");
      }
    }

    // Listeners get fileAdded even for rejected duplicates and dropped deletes.
    for (EventListener listener : listeners) {
      listener.fileAdded(action);
    }
  }

  /**
   * Unlike synchronize(), it runs no begin() and gathers no files; a RemotingException is logged
   * but neither stored nor rethrown, while InterruptedException propagates.
   */
  public void uploadAndCommit() throws InterruptedException {
    try {
      if (upload()) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException e) {
      consoleLog.error(getLoggingPrefix() + e.getMessage(), e);
    }
  }

  /**
   * Uploads the removed and the changed files, either as batches when the server supports it
   * or with separate requests on a thread pool of <code>NR_THREADS</code> size.
   *
   * @throws InterruptedException if uploading is interrupted
   */
  protected boolean upload() throws InterruptedException {
    // Removed files go first. The non-short-circuit & sends the changed list even after the
    // removed list failed, e.g. false & true is false but both lists are tried.
    for (EventListener listener : listeners) {
      listener.transactionUploadBegins(this);
    }

    consoleLog.debug("Uploading {} removed files to {}", getRemovedFilesSize(), getUrl());
    boolean removedFilesUploaded = uploadList(removedFileMap.values());

    consoleLog.debug("Uploading {} changed files to {}", getChangedFilesSize(), getUrl());
    boolean changedFilesUploaded = uploadList(changedFileMap.values());

    return removedFilesUploaded & changedFilesUploaded;
  }

  private boolean uploadList(Collection<RebelAction> filesToUpload) throws InterruptedException {
    // An empty list succeeds without contacting the server.
    if (filesToUpload.size() == 0) {
      return true;
    } else if (serverFeatures.contains("batch") && isBatchUploadEnabled()) {
      return uploadFilesAsBatches(filesToUpload);
    } else {
      return uploadFilesWithSeparateRequests(filesToUpload);
    }
  }

  /**
   * Creates a new pool for each list, and each action gets this transaction set on it before it
   * runs.
   */
  private boolean uploadFilesWithSeparateRequests(Collection<RebelAction> actions) throws InterruptedException {
    ExecutorService threadPool = Executors.newFixedThreadPool(NR_THREADS);

    for (RebelAction rebelAction : actions) {
      rebelAction.transaction = this;
      threadPool.execute(rebelAction);
    }

    threadPool.shutdown();

    // Wait for threads to complete
    while (true) {
      // Waits in one-second steps so a cancellation is noticed between waits.
      threadPool.awaitTermination(1, TimeUnit.SECONDS);
      if (threadPool.isTerminated()) {
        // Returns the shared flag, so a failure in the removed list also makes the changed list
        // report false.
        return listUploadSucceeded.get();
      }
      if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        // shutdownNow returns the queued actions that never started; the run then counts as
        // failed.
        List<Runnable> skippedFiles = threadPool.shutdownNow();
        consoleLog.warn("Number of skipped files due to cancel request: " + skippedFiles.size());
        return false;
      }
    }
  }

  private boolean uploadFilesAsBatches(Collection<RebelAction> actions) {
    // Called once per full batch. An abort check before each batch throws, and batched turns that
    // into a failed upload.
    return batched(actions, (byte[] batch, Collection<RebelAction> items) -> {

      if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        throw new RuntimeException("sync aborted");
      }

      try {
        // Each batch gets its own log prefix number from the shared counter.
        ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");

        for (EventListener listener : getEventListeners()) {
          for (RebelAction it : items) {
            listener.fileUploadStarting(it);
          }
        }

        for (RebelAction action : items) {
          if (action.opType == OpType.fileDeleted) {
            consoleLog.info(getLoggingPrefix() + "Batch deleting remote resource '{}'", action.rebelFile.getRemotePath());
          } else {
            consoleLog.info(getLoggingPrefix() + "Batch uploading resource '{}' as '{}'", action.rebelFile.getSource().getPath(), action.rebelFile.getRemotePath());
          }
        }

        consoleLog.info(getLoggingPrefix() + "Starting batch upload, size " + batch.length);

        RemotingHttpResponse response = uploadBatch(batch);

        // A non-OK status throws ERR_UPLOAD_FAILED, and the catch then reports every item in the
        // batch as failed.
        if (!response.getRebelResponse().equals("OK")) {
          consoleLog.error("Failed to upload: Response code != OK; Response is " + response.getResponseMessage());
          throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
        }

        for (EventListener listener : getEventListeners()) {
          for (RebelAction it : items) {
            listener.fileUploaded(it, true);
          }
        }
      } catch (Throwable e) {
        for (EventListener listener : getEventListeners()) {
          for (RebelAction it : items) {
            listener.fileUploaded(it, false);
          }
        }

        // Rethrown to batched, which stops at the first failed batch, so later batches are not
        // sent.
        throw e;
      }
    });

  }

  /**
   * Reads each action's content and starts a new writer when the current one cannot fit it: with A
   * and B in the writer and C not fitting, A and B are sent and the new writer starts with C.
   */
  private boolean batched(Collection<RebelAction> actions, BatchUploader uploader) {
    try {
      BatchWriter writer = new BatchWriter();
      for (RebelAction action : actions) {
        byte[] content = action.read();
        if (!writer.hasCapacityFor(content)) {
          uploader.upload(writer.complete(), writer.items);
          writer = new BatchWriter();
        }
        writer.add(action, content);
      }

      // complete
      if (!writer.items.isEmpty()) {
        uploader.upload(writer.complete(), writer.items);
      }

      return true;

    } catch (Throwable e) {
      notifyUploadFailure();
      consoleLog.error(getLoggingPrefix() + "Error uploading resource", e);
      return false;
    }
  }

  /**
   * A non-OK status throws ERR_COMMIT_FAILED before any listener gets commited or finished; on
   * success each listener gets commited(true) and then finished(true).
   */
  protected void commit() {

    for (EventListener listener : listeners) {
      listener.commitStarting();
    }

    consoleLog.debug("Committing transaction");
    RemotingHttpResponse response = remotingClient.commitTransaction();

    if (!response.getRebelResponse().equals("OK")) {
      consoleLog.error(getLoggingPrefix() + "Failed to commit: " + response.getResponseMessage());
      throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED);
    }


    for (EventListener listener : listeners) {
      listener.commited(true);
      listener.finished(true);
    }

  }

  /**
   * On failure the status stands in for an empty message; on success listeners get
   * rolledBack(true) and then finished(false).
   */
  protected void rollback() {

    for (EventListener listener : listeners) {
      listener.rollbackStarting();
    }

    consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");
    RemotingHttpResponse response = remotingClient.rollbackTransaction();
    String rebelResponse = response.getRebelResponse();
    if (!rebelResponse.equals("OK")) {
      String responseMessage = response.getResponseMessage();
      if (responseMessage == null || responseMessage.length() == 0) {
        responseMessage = rebelResponse;
      }
      consoleLog.error(getLoggingPrefix() + "Rollback failed: " + responseMessage);
      throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED);
    }

    for (EventListener listener : listeners) {
      listener.rolledBack(true);
      listener.finished(false);
    }
  }

  /**
   * Closes the client; nothing in this class calls it.
   */
  public void close() {
    remotingClient.close();
  }

  protected int getRemovedFilesSize() {
    return removedFileMap.size();
  }

  protected int getChangedFilesSize() {
    return changedFileMap.size();
  }

  /**
   * Builds a new list each call, with changed actions before removed ones.
   */
  public List<RebelAction> getChanges() {
    List<RebelAction> actions = new ArrayList<>();
    actions.addAll(this.changedFileMap.values());
    actions.addAll(this.removedFileMap.values());
    return actions;
  }

  /**
   * Gives e.g. "[Project core, server staging] ", built from the project name and the server's
   * name or URL.
   */
  public final String getLoggingPrefix() {
    return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
  }

  /**
   * Nothing in this class sets the flag back to true.
   */
  public void notifyUploadFailure() {
    listUploadSucceeded.set(false);
  }

  /**
   * May throw checked exceptions; batched catches every throwable from it.
   */
  interface BatchUploader {
    void upload(byte[] batch, Collection<RebelAction> items) throws Exception;
  }

}
