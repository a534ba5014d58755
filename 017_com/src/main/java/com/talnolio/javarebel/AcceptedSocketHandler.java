/*
 * Handles one accepted-socket notification. The request body is read as a JSON object, turned into
 * an AcceptedSocketRequest and passed to the listener. The word "ok" is written only after the
 * listener returns without throwing; otherwise the exception propagates to the caller.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.JSONValue;

import java.io.Reader;
import java.io.Writer;

public class AcceptedSocketHandler extends SocketRequestHandler {

  public AcceptedSocketHandler(SocketAcceptListener listener) {
    super(listener);
  }

  public void process(Reader in, Writer out) throws Exception {
    AcceptedSocketRequest request = new AcceptedSocketRequest((JSONObject) JSONValue.parse(in));
    log.debug("request: {}", request);
    listener.onSocketAccepted(request.getLocalPort(), request.getLocalAddress(), request.getRemoteAddress());
    log.debug("accepted successfully");
    out.write("ok");
  }

}
