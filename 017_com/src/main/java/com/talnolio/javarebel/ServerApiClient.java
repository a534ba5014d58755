/*
 * Client for a remote server API. Each method checks the connection, posts to a fixed path with a
 * JSON or empty body, and passes the reply through unwrapResponse so encoded remote errors surface
 * as exceptions. HTTP status failures go through handleRemoteError, which always throws. Only
 * requestFromAddress returns the unwrapped reply body.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.liverebel.common.remote.HttpStatusException;
import com.talnolio.liverebel.common.remote.RemoteClient;

import java.net.InetSocketAddress;
import java.net.URI;

public class ServerApiClient extends RemoteApiClient implements AgentConnection {

    public ServerApiClient(RemoteClient remoteConnection) {
        super(remoteConnection);
    }

    public void connect(URI connectionUrl) throws Exception {
        super.ensureConnected();
        try {
            JSONObject body = new JSONObject();
            // Posts {"apiUrl": url} to /callMeAt; a null connectionUrl throws before anything is
            // sent.
            body.put("apiUrl", connectionUrl.toString());

            String response = remoteConnection.getConnection().postJson("/callMeAt", body.toJSONString());
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public void start() throws Exception {
        super.ensureConnected();
        try {
            // Posts with no body; a successful reply is checked for errors and then discarded.
            String response = remoteConnection.getConnection().post("/heartbeat");
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public void sendPair(String protocol, String pairingId) throws Exception {
        super.ensureConnected();
        try {
            JSONObject body = new JSONObject();
            // The JSON keys name and version carry protocol and pairingId to /serverReady.
            body.put("name", protocol);
            body.put("version", pairingId);

            String response = remoteConnection.getConnection().postJson("/serverReady", body.toJSONString());
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public void stop() throws Exception {
        super.ensureConnected();
        try {
            // stop posts to /setStateRunning, and flush below posts to /setStateStopping.
            String response = remoteConnection.getConnection().post("/setStateRunning");
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public void flush() throws Exception {
        super.ensureConnected();
        try {
            String response = remoteConnection.getConnection().post("/setStateStopping");
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public String requestFromAddress(InetSocketAddress bindAddress, int backlog, String protocol) throws Exception {
        super.ensureConnected();
        try {
            BindServerSocketRequest msg = new BindServerSocketRequest(bindAddress, backlog, protocol);

            // The body is the flat BindServerSocketRequest JSON: address fields, backlog and
            // protocol.
            String response = remoteConnection.getConnection().postJson("/bindServerSocket", msg.toJSONString());
            return unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
            // handleRemoteError always throws, so this line only ends the method for Java's
            // definite-return rule.
            throw new RuntimeException("this is never reached!", e);
        }
    }

    public void sendWithUri(String socketId, URI connectionUrl) throws Exception {
        super.ensureConnected();
        try {
            ActivateServerSocketRequest request = new ActivateServerSocketRequest(socketId, connectionUrl);
            // Sends the socket id and URL as ActivateServerSocketRequest JSON.
            String response = remoteConnection.getConnection().postJson("/activateServerSocket", request.toJSONString());
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }

    public void send(String socketId) throws Exception {
        super.ensureConnected();
        try {
            JSONObject body = new JSONObject();
            // Only the socket id is sent to /closeServerSocket.
            body.put("socketId", socketId);

            String response = remoteConnection.getConnection().postJson("/closeServerSocket", body.toJSONString());
            unwrapResponse(response);
        } catch (HttpStatusException e) {
            handleRemoteError(e);
        }
    }
}
