/*
 * Base for an agent-side remote session. start creates the event pusher, launches a long-polling
 * thread and a pushing thread (both daemons), and hands CommandCenter a closer to run at JVM
 * shutdown. A volatile state moves between disconnected, connecting and connected, and every
 * transition also switches the pusher: enable, release pause, disable, or clear and pause.
 * isNewSession does the handshake by posting the subclass's init parameters plus the client id as
 * JSON over the command center connection. Only the literal reply "OK" counts as connected.
 * Subclasses supply the polling registry, the pusher, the init path and the parameters.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.bundled.org.json.simple.JSONValue;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.liverebel.common.remote.commands.CommandRegistry;

import java.util.Map;

public abstract class AbstractRemoteClient implements RemoteSession {

  protected final static Logger LOG = LoggerFactory.getLogger(AbstractRemoteClient.class);

  private final String clientId;
  private EventPusher pusher;
  /**
   * Volatile so the polling and pushing threads see transitions made by the synchronized
   * isNewSession and disconnect.
   */
  private volatile int state = DISCONNECTED;

  private static final int DISCONNECTED = 0;
  private static final int CONNECTING = 1;
  private static final int CONNECTED = 2;
  
  public AbstractRemoteClient(String clientId) {
    super();
    this.clientId = clientId;
  }

  public void start() {
    // Every mark method dereferences pusher, so start must run before any session transition.
    pusher = createPusher();
    LongPoller pollingTask = new LongPoller(this, createRemoteConnection());
    Thread pollingThread = new Thread(pollingTask, "RemotePolling");
    pollingThread.setDaemon(true);
    pollingThread.start();

    // The closer is registered only after polling has started, so a shutdown can stop the task it
    // was given.
    CommandCenter.setShutdownHook(new ConnectionCloser(this, pollingTask));
    Thread eventThread = new Thread(pusher, "RemotePushing");
    eventThread.setDaemon(true);
    eventThread.start();
  }

  protected abstract CommandRegistry createRemoteConnection();

  protected abstract EventPusher createPusher();

  protected abstract String getInitPath();

  protected abstract Map getInitParams();

  public String getAgentId() {
    return clientId;
  }

  @Override
  public boolean isConnected() {
    return state == CONNECTED;
  }

  protected void markConnecting() {
    state = CONNECTING;
    pusher.enable();
  }

  protected void markConnected() {
    state = CONNECTED;
    pusher.releasePause();
    LOG.info("Remote connection initialized successfully");
  }

  protected void markDisconnected() {
    state = DISCONNECTED;
    pusher.disable();
  }

  protected void markClosed() {
    state = DISCONNECTED;
    pusher.clearAndPause();
  }

  /**
   * Returns false at once when already connected. Otherwise it returns true on an "OK" reply and
   * throws HttpStatusException with status 200 and the reply as message on any other reply. The
   * finally block resets the state to disconnected on every failed attempt, including exceptions
   * thrown by postJson.
   */
  public synchronized boolean isNewSession() {
    if(isConnected()) {
      return false;
    }
    boolean connected = false;
    markConnecting();
    try {
      String initPath = getInitPath();
      Map params = getInitParams();
      // Writes into the map returned by getInitParams, so that map must be mutable; an existing
      // "id" key is overwritten.
      params.put("id", clientId);
      LOG.info("Initializing remote connection with params " + params + "...");
      String json = JSONValue.toJSONString(params);
      String resp = CommandCenter.connection.postJson(initPath, json);
      if ("OK".equals(resp)) {
        markConnected();
        connected = true;
        return true;
      }
      throw new HttpStatusException(initPath, 200, resp);
    }
    finally {
      if(!connected) {
        markDisconnected();
      }
    }
  }

  public synchronized void disconnect() {
    markClosed();
  }
}
